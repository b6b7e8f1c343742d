/*
 * Sends Recon Pic note requests to the HailRecon API and turns the JSON replies into comment and
 * mention models. Each request is a list of two-string pairs that starts with the session token
 * and the pic id, and is posted to a path under HailRecon.getAPILocation(). Saving a note posts
 * inside doAsync and reports through a callback. Loading notes, tags and users posts on the
 * calling thread and returns the parsed result, and both note calls share notesFromJSON.
 */
package com.belvitro.reconpics.services

import android.content.Context
import com.belvitro.hailrecon.HailRecon
import com.belvitro.reconpics.base.SingletonHolder
import com.belvitro.reconpics.base.doAsync
import com.belvitro.reconpics.models.ReconPicComment
import com.belvitro.reconpics.models.ReconPicMentionable
import com.belvitro.reconpics.models.ReconPicTagMention
import com.belvitro.reconpics.models.ReconPicUserMention
import org.json.JSONArray
import org.json.JSONObject

class ReconPicCommentManager private constructor(context: Context) {

    /**
     * Instances come from the companion, which hands SingletonHolder the private constructor, so
     * callers cannot build one directly.
     */
    companion object : SingletonHolder<ReconPicCommentManager, Context>(::ReconPicCommentManager)

    fun saveReconPicComment(reconPicId: String, comment: String,
                            mentions: List<ReconPicMentionable>, completion: ((Array<ReconPicComment>?, Error?) ->Unit)?) {

        val postData: MutableList<Array<String>> = mutableListOf()
        /**
         * The as String cast throws if no token string is stored, before any request is sent.
         */
        postData.add(arrayOf("Token", HailRecon.getString("session_token") as String))
        postData.add(arrayOf("ReconPic_id", reconPicId))
        postData.add(arrayOf("Note", comment))
        /**
         * Each mention appends the single pair from its postParams() after the Token, ReconPic_id
         * and Note pairs, so an empty list sends only those three.
         */
        mentions.forEach { m ->
            postData.add(m.postParams())
        }

        doAsync {
            val response = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddNote", postData)
            try {
                // The reply is read as an array of notes; a JSON or model parse failure reaches
                // the completion as a null array with Error("Unable to add note").
                completion?.invoke(notesFromJSON(JSONArray(response)), null)
            } catch (e: Exception) {
                completion?.invoke(null, Error("Unable to add note"))
            }
        }

    }

    fun loadCommentsForReconPic(picId: String): Array<ReconPicComment> {
        val postData: MutableList<Array<String>> = mutableListOf()
        postData.add(arrayOf("Token", HailRecon.getString("session_token") as String))
        postData.add(arrayOf("ReconPic_id", picId))
        val response = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/ReconPicNotes", postData)

        return notesFromJSON(JSONArray(response))
    }

    internal fun notesFromJSON(jsonArray: JSONArray): Array<ReconPicComment> {
        val notes: MutableList<ReconPicComment> = mutableListOf()
        // Array order is kept; an empty array yields an empty result, and a non-object element
        // makes getJSONObject throw.
        for (i in 0 until jsonArray.length()) {
            val noteJson = jsonArray.getJSONObject(i)
            val note = ReconPicComment.fromJSON(noteJson)
            notes.add(note)
        }
        return notes.toTypedArray()
    }

    /**
     * Load tags and users assigned to the Recon Pic
     */
    fun loadTagsAndUsersForReconPic(picId: String): Pair<List<ReconPicTagMention>, List<ReconPicUserMention>> {
        val postData: MutableList<Array<String>> = mutableListOf()
        postData.add(arrayOf("Token", HailRecon.getString("session_token") as String))
        postData.add(arrayOf("ReconPic_id", picId))
        val response = HailRecon.post(HailRecon.getAPILocation() + "ReconPicsMobile/AddNoteInfo", postData)
        return tagsAndUsersFromJSON(JSONObject(response))
    }

    /**
     * Create the tags and users from JSON
     */
    private fun tagsAndUsersFromJSON(jsonObject: JSONObject): Pair<List<ReconPicTagMention>, List<ReconPicUserMention>> {

        val tags: MutableList<ReconPicTagMention> = mutableListOf()
        val users: MutableList<ReconPicUserMention> = mutableListOf()

        // getJSONArray throws JSONException when Tags or Users is absent; for example
        // {"Tags":[{"Tag_id":"7","Name":"Roof"}],"Users":[]} yields one tag mention (7, Roof) and
        // no users.
        val tagsArray = jsonObject.getJSONArray("Tags")
        val usersArray = jsonObject.getJSONArray("Users")

        for (i in 0 until tagsArray.length()) {
            val tag = tagsArray.getJSONObject(i)
            val id = tag.getString("Tag_id")
            val name = tag.getString("Name")
            tags.add(ReconPicTagMention(id, name))
        }

        for (i in 0 until usersArray.length()) {
            val user = usersArray.getJSONObject(i)
            val id = user.getString("User_id")
            val name = user.getString("Name")
            users.add(ReconPicUserMention(id, name))
        }

        return Pair(tags, users)
    }
}
