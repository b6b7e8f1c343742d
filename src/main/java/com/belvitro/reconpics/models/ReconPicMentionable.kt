/*
 * A mention target with an id and a display name, used by the mentions library for suggestions and
 * inline text. It is passed through Android Parcels as two strings.
 */
package com.belvitro.reconpics.models

import android.os.Parcel
import android.os.Parcelable
import com.linkedin.android.spyglass.mentions.Mentionable

open class ReconPicMentionable : Mentionable
{
	var id: String = ""
	var name: String = ""

	constructor()

	constructor(id: String, name: String)
	{
		this.id = id
		this.name = name
	}

	// Reads in the same order writeToParcel writes, id then name; a null string becomes empty.
	constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "")

	override fun getDeleteStyle(): Mentionable.MentionDeleteStyle
	{
		return Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE
	}

	override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String
	{
		return name
	}

	override fun getSuggestiblePrimaryText(): String
	{
		return name
	}

	open fun postParams(): Array<String>
	{
		return emptyArray()
	}

	override fun getSuggestibleId(): Int
	{
		// id must hold a decimal integer; the default empty id makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(id)
	}

	override fun describeContents(): Int
	{
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int)
	{
		dest.writeString(id)
		dest.writeString(name)
	}

	// Named CREATOR so Android's parceling can find it as a static field; it always rebuilds the
	// base class.
	companion object CREATOR : Parcelable.Creator<ReconPicMentionable>
	{
		override fun createFromParcel(parcel: Parcel): ReconPicMentionable
		{
			return ReconPicMentionable(parcel)
		}

		override fun newArray(size: Int): Array<ReconPicMentionable?>
		{
			return arrayOfNulls(size)
		}
	}
}
