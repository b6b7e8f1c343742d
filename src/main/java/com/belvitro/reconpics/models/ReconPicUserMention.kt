package com.belvitro.reconpics.models

/**
 * An @user picked in a comment, built from AddNoteInfo's Users[] (User_id, Name). Saving the
 * comment sends its pair with the AddNote request, under the same key the server gives the id.
 */
class ReconPicUserMention(id: String, name: String) : ReconPicMentionable(id, name)
{
	override fun postParams(): Array<String>
	{
		// The field name and value for the form post, for example ["User_id", "17"].
		return arrayOf("User_id", id)
	}
}
