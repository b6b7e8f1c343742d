// Stand-in for ChatKit's com.stfalcon.chatkit.commons.models.IUser (ChatKit is not served): the
// author of a message; its id tells outgoing messages from incoming ones.
package com.stfalcon.chatkit.commons.models;

public interface IUser
{
    String getId();

    String getName();

    String getAvatar();
}
