// Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric lacks: each row
// is a file in app storage. Not in the manifest: the start and the tests register it, as the system would.
package com.example.minimalcamerarecorder.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(File(context!!.filesDir, "media").apply { mkdirs() }, uri.pathSegments.joinToString("_"))

    private fun typeFile(uri: Uri) = File(file(uri).path + ".type")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        var id = 1L
        while (file(ContentUris.withAppendedId(uri, id)).exists()) id++
        val row = ContentUris.withAppendedId(uri, id)
        file(row).createNewFile()
        // Only the MIME type is kept; MediaStore also stores other given columns, such as the
        // display name.
        values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)?.let { typeFile(row).writeText(it) }
        return row
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        if (!file.exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        typeFile(uri).delete()
        return if (file(uri).delete()) 1 else 0
    }

    override fun getType(uri: Uri): String? = typeFile(uri).takeIf { it.exists() }?.readText()

    /**
     * This always returns null, whereas MediaStore answers with a cursor over the matching rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    /**
     * No row changes and 0 is returned, whereas MediaStore writes the given values to matching
     * rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
