package com.seltaria.multicookerrecipes

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.IOException

/**
 * Reads a picture's EXIF data through the content resolver and turns its orientation into the
 * rotation, in degrees, that makes the picture upright.
 */
object ExifUtil {

    /** Null when there is no uri or the picture cannot be opened or read. */
    fun readExif(context: Context, contentResolver: ContentResolver, uri: Uri?): ExifInterface? {
        if (uri == null) return null
        try {
            val stream = contentResolver.openInputStream(uri) ?: return null
            stream.use { return ExifInterface(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        return null
    }

    /** 90, 180 or 270 for the rotated orientations, 0 for everything else or no data. */
    fun getRotation(exif: ExifInterface?): Int {
        if (exif == null) return 0
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
