// Stand-in for the Android system's document picker and storage provider, which the host
// (Robolectric) does not run: serves one real file of this machine under the external-storage
// documents authority, and answers the app's picker request with it.
package org.taltaza.styncynotes.host

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HostDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        var file: File? = null

        /**
         * Serves [served] from now on and returns its document URI.
         */
        fun register(served: File): Uri {
            file = served
            Robolectric.setupContentProvider(HostDocumentsProvider::class.java, AUTHORITY)
            return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + served.name)
        }

        /**
         * Answers the document picker that [activity] has just started with [served], as a user who
         * picks that file.
         */
        fun answerPicker(activity: Activity, served: File) {
            val request = shadowOf(activity).nextStartedActivityForResult
            check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "No document picker was started." }
            val result = Intent().setData(register(served)).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED)
        val cursor = MatrixCursor(columns)
        val served = file
        if (served != null && served.exists()) {
            cursor.addRow(columns.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> served.name
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED -> served.lastModified()
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "application/json"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
