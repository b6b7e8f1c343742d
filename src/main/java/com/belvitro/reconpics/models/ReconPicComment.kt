/*
 * Adapts a note on a photo to the chat library's message and user interfaces and builds it from a
 * server JSON object. The message list reads the id, text, date and user through the overrides.
 */
package com.belvitro.reconpics.models

import com.dramerex.support.models.SupportDateTime
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import java.util.Date
import java.util.UUID
import org.json.JSONObject

class ReconPicComment : IMessage
{
	lateinit var _id: String
	val tempId = UUID.randomUUID().toString()
	var timeZone: String = ""
	var createdLocal: SupportDateTime = SupportDateTime()
	var note: String = ""
	var reconMarkerId: String = ""
	var userId: String = ""
	var username: String = ""
	var isMe: Boolean = false
	var initials: String = ""

	override fun getId(): String
	{
		return _id
	}

	override fun getCreatedAt(): Date
	{
		// The message date is derived from createdLocal, the creation time as sent in local form.
		return createdLocal.toDate()
	}

	override fun getUser(): IUser
	{
		// A new User is built on each call from the current userId, username and initials.
		return User(userId, username, initials)
	}

	override fun getText(): String
	{
		return note
	}

	class User(
		val userId: String,
		val userName: String,
		val initials: String) : IUser
	{
		override fun getAvatar(): String
		{
			return ""
		}

		override fun getName(): String
		{
			// Reports initials rather than userName as the name the chat library sees.
			return initials
		}

		override fun getId(): String
		{
			return userId
		}
	}

	companion object
	{
		fun fromJSON(source: JSONObject): ReconPicComment
		{
			val comment = ReconPicComment()

			// A missing or mistyped key stops parsing and is only logged, so later fields keep
			// their defaults; if ReconPicNote_id is absent, getId throws because _id was never
			// set.
			try
			{
				with(comment) {
					_id = source.getString("ReconPicNote_id")
					timeZone = source.getString("TimeZoneAbbrev")
					createdLocal = SupportDateTime().fromLong(source.getString("CreatedLocal"))
					userId = source.getString("User_id")
					username = source.getString("UserName")
					initials = source.getString("Initials")
					note = source.getString("Note")
					isMe = source.getBoolean("IsMe")
				}
			}
			catch (ex: Exception)
			{
				ex.printStackTrace()
			}

			return comment
		}
	}
}
