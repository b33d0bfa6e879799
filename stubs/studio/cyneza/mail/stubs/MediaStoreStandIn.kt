// Stand-in for the device's MediaStore provider ("media" authority), which Robolectric does not
// install: rows with their columns in memory, each entry's bytes in a real file, and the caller's
// package as the owner as MediaStore records it. Installed by the tests and the example only.
package studio.cyneza.mail.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Keeps each row under a counting id, with its bytes in a cache file named after that id; insert
 * stamps the owner, and delete removes both row and file.
 */
class MediaStoreStandIn : ContentProvider() {
    val rows = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    fun file(id: Long): File = File(context!!.cacheDir, "media-$id")

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues()).apply {
            put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context!!.packageName)
        }
        ContentUris.withAppendedId(uri, id)
    }

    /**
     * Selection, its arguments and sort order are ignored, unlike MediaStore, which filters and
     * orders rows by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        synchronized(rows) {
            val columns = projection ?: (rows.values.flatMap { it.keySet() }.toSet() + MediaStore.MediaColumns._ID).toTypedArray()
            MatrixCursor(columns).also { cursor ->
                for ((id, values) in rows) {
                    if (uri.lastPathSegment?.toLongOrNull()?.let { it != id } == true) continue
                    cursor.addRow(columns.map { if (it == MediaStore.MediaColumns._ID) id else values.get(it) })
                }
            }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = synchronized(rows) {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let(row::putAll)
        1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = synchronized(rows) {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        if (rows.remove(id) == null) 0 else 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? =
        rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
