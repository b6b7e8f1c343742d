/*
 * Holds one photo's metadata and builds it from a server JSON object. fromJSON fills fields in a
 * fixed order and stops at the first missing or mistyped key, returning whatever it has filled so
 * far.
 */
package com.belvitro.reconpics.models

import com.dramerex.support.models.SupportDateTime
import java.io.File
import java.util.UUID
import org.json.JSONObject

class ReconPic
{
	lateinit var id: String
	// A random value is set for every instance, so each object has an identifier even before the
	// lateinit id is assigned.
	val tempId = UUID.randomUUID().toString()
	var file: File? = null
	var orientation = 1
	var bearing = 0.0
	var width = 0
	var height = 0
	var size: Long = 0
	var lat = 0.0
	var long = 0.0
	var distance = 0.0
	var timeZone: String = ""
	var taken: SupportDateTime = SupportDateTime()
	var takenLocal: SupportDateTime = SupportDateTime()
	var sessionId: String? = null
	var reconMarkerId: String = ""
	var userId: String = ""
	var username: String = ""
	var isPortrait: Boolean = false
	var direction: String = ""
	var thumbnail: String? = null
	var url: String? = null
	var address: String? = null

	companion object
	{
		fun fromJSON(source: JSONObject): ReconPic
		{
			val pic = ReconPic()

			// getString, getBoolean and getDouble throw on a missing or mistyped key, and the
			// catch only logs it. Later fields keep their defaults, and if ReconPic_id is absent,
			// reading id throws UninitializedPropertyAccessException.
			try
			{
				with(pic) {
					id = source.getString("ReconPic_id")
					timeZone = source.getString("TimeZone")
					taken = SupportDateTime().fromLong(source.getString("Taken"))
					takenLocal = SupportDateTime().fromLong(source.getString("TakenLocal"))
					userId = source.getString("User_id")
					username = source.getString("UserName")
					isPortrait = source.getBoolean("IsPortrait")
					// optDouble returns 0.0 when the key is absent, so missing coordinates don't
					// abort the parse.
					long = source.optDouble("Longitude", 0.0)
					lat = source.optDouble("Latitude", 0.0)
					distance = source.getDouble("PhotoDistance")
					bearing = source.getDouble("Bearing")
					direction = source.getString("Direction")
					thumbnail = source.getString("ThumbnailUrl")
					url = source.getString("Url")
					isPortrait = source.getBoolean("IsPortrait")
				}
			}
			catch (ex: Exception)
			{
				ex.printStackTrace()
			}

			return pic
		}
	}
}
