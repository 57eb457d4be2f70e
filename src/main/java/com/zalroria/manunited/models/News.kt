/*
 * Models one news item as a mutable Android Parcelable with text, media lists, flags and counters.
 * The paragraphs property splits the article into articleParts on demand, and getIntro compares
 * the first paragraph with description to choose a lead line. writeToParcel and the Parcel
 * constructor must use the same field order and encodings, and CREATOR rebuilds items through that
 * constructor. Equality and hashing depend only on id.
 */
package com.zalroria.manunited.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import java.util.Date

class News : Parcelable {
    var image: String = ""
    var link: String = ""
    var title: String = ""
    var source: String = ""
    var hash: String = ""
    var region: String = ""
    var description: String = ""
    var category: String = ""
    var subcategory: String = ""
    var article: String = ""
    /**
     * Cache filled by paragraphs. It is not parceled, so an unparceled item rebuilds it from
     * article on first access.
     */
    var articleParts: ArrayList<String> = ArrayList()
    var suggested: String = ""
    var images: ArrayList<String> = ArrayList()
    var videos: ArrayList<String> = ArrayList()
    var tags: ArrayList<String> = ArrayList()

    var date: Date? = Date()
    var notificationSent: Boolean? = false
    var id: Long? = null
    var isAd: Boolean = false
    var isVideo: Boolean = false
    var suggestable: Boolean? = null
    var recommended: Boolean? = null

    var digested: Boolean = false
    var notified: Boolean = false
    var appDigestLevel: Int = 0
    var hasSnippets: Boolean = false

    var visits: Int = 0
    var shares: Int = 0
    var iCount: Int = 0
    var vCount: Int = 0
    var scCount: Int = 0

    // Fills articleParts from the "[::]"-separated article text on first access
    val paragraphs: List<String>
        get() {
            // The split runs whenever the cache is empty, so an article with no non-empty parts is
            // split again on every access. Example: "A[::][::]B" yields ["A", "B"], because empty
            // pieces are dropped.
            if (articleParts.isEmpty()) {
                val parts = article.split("[::]")
                for (str in parts) {
                    if (str.isNotEmpty()) {
                        articleParts.add(str)
                    }
                }
            }

            return articleParts
        }

    constructor()

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value. Nullable values use readValue, plain booleans use bytes
     * where any nonzero byte means true, and null strings or lists fall back to empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        image = parcel.readString() ?: ""
        link = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        hash = parcel.readString() ?: ""
        region = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        category = parcel.readString() ?: ""
        subcategory = parcel.readString() ?: ""
        article = parcel.readString() ?: ""
        suggested = parcel.readString() ?: ""
        images = parcel.createStringArrayList() ?: ArrayList()
        videos = parcel.createStringArrayList() ?: ArrayList()
        tags = parcel.createStringArrayList() ?: ArrayList()
        suggestable = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        recommended = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        digested = parcel.readByte() != 0.toByte()
        notificationSent = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        notified = parcel.readByte() != 0.toByte()
        appDigestLevel = parcel.readInt()
        hasSnippets = parcel.readByte() != 0.toByte()
        isAd = parcel.readByte() != 0.toByte()
        isVideo = parcel.readByte() != 0.toByte()
        visits = parcel.readInt()
        shares = parcel.readInt()
        iCount = parcel.readInt()
        vCount = parcel.readInt()
        scCount = parcel.readInt()

        val dateMilis = parcel.readLong();

        // -1 is the marker that writeToParcel uses for a null date.
        date = if (dateMilis != -1L) {
            Date(dateMilis)
        } else {
            null
        }
    }

    /**
     * Every field except id is ignored, so two items whose ids are both null compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is News) return false
        return id == other.id
    }

    /**
     * Like equals, uses the id alone.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Picks a lead text. With no paragraphs it returns description, and with an empty description
     * it returns the first paragraph.
     */
    fun getIntro(): String {
        val articleParts = paragraphs

        if (articleParts.isEmpty()) {
            return description
        } else {
            if (TextUtils.isEmpty(description)) {
                return articleParts[0]
            } else {
                // When both texts are longer than 20 characters, their first 20 characters are
                // compared case-insensitively. A match means the description repeats the article
                // opening, so the paragraph is returned. Example: "Club confirms new signing
                // today" and "club confirms new signing after talks" both start with "club
                // confirms new si", so the paragraph is returned.
                if (description.length > 20 && articleParts[0].length > 20) {
                    val descrLower = description.substring(0, 20).lowercase()
                    val firstLine = articleParts[0].substring(0, 20).lowercase()

                    if (descrLower != firstLine) {
                        return description
                    }
                    return articleParts[0]
                }
                else if(description.length > 20) {
                    return description
                }
                else if(articleParts[0].length > 20) {
                    return articleParts[0]
                }

                // Reached only when both texts have 20 or fewer characters, so short intros give
                // an empty string.
                return ""
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(image)
        parcel.writeString(link)
        parcel.writeString(title)
        parcel.writeString(source)
        parcel.writeString(hash)
        parcel.writeString(region)
        parcel.writeString(description)
        parcel.writeString(category)
        parcel.writeString(subcategory)
        parcel.writeString(article)
        parcel.writeString(suggested)
        parcel.writeStringList(images)
        parcel.writeStringList(videos)
        parcel.writeStringList(tags)
        parcel.writeValue(suggestable)
        parcel.writeValue(recommended)
        parcel.writeByte(if (digested) 1 else 0)
        parcel.writeValue(notificationSent)
        parcel.writeByte(if (notified) 1 else 0)
        parcel.writeInt(appDigestLevel)
        parcel.writeByte(if (hasSnippets) 1 else 0)
        parcel.writeByte(if (isAd) 1 else 0)
        parcel.writeByte(if (isVideo) 1 else 0)
        parcel.writeInt(visits)
        parcel.writeInt(shares)
        parcel.writeInt(iCount)
        parcel.writeInt(vCount)
        parcel.writeInt(scCount)
        // A null date is written as -1 so that the reader can restore null.
        parcel.writeLong(date?.time ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses CREATOR to rebuild items from a Parcel. newArray returns an array of nulls for
     * the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel): News {
            return News(parcel)
        }

        override fun newArray(size: Int): Array<News?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Detects placeholder artwork from a substring of the image URL, not from a stored flag.
     */
    fun isImagePlaceholder(): Boolean {
        return this.image.contains("newsfeed.example/assets/images/placeholders/")
    }

    /**
     * Sets the flag and returns this so calls can be chained. setVideoNews works the same way.
     */
    fun setAdPlaceholder(): News {
        this.isAd = true
        return this
    }

    fun setVideoNews(): News {
        this.isVideo = true
        return this
    }
}
