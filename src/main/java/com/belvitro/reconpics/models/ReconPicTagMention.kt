package com.belvitro.reconpics.models

/**
 * A #tag picked in a comment, built from AddNoteInfo's Tags[] (Tag_id, Name). Saving the comment
 * sends its pair with the AddNote request, under the same key the server gives the id.
 */
class ReconPicTagMention(id: String, name: String) : ReconPicMentionable(id, name)
{
	override fun postParams(): Array<String>
	{
		// The field name and value for the form post, for example ["Tag_id", "17"].
		return arrayOf("Tag_id", id)
	}
}
