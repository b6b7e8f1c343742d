// Stand-in for ChatKit's com.stfalcon.chatkit.commons.ImageLoader (ChatKit is not served): only
// the type of the MessagesListAdapter argument, which the app passes as null.
package com.stfalcon.chatkit.commons;

/**
 * ChatKit's interface declares loadImage(ImageView, String, Object); this one declares nothing.
 */
public interface ImageLoader
{
}
