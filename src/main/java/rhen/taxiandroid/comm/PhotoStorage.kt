package rhen.taxiandroid.comm

import java.util.Vector

/** JPEG bytes of the inspection photos already sent, kept while the session lives. */
class PhotoStorage {
    private val photos: MutableList<ByteArray> = Vector()

    fun photos() = photos
}
