/*
 * A download counts as app-owned only if this package owns it and its relative path, minus
 * trailing slashes, equals Downloads.
 */
package studio.cyneza.mail

import android.os.Environment

internal object AndroidDownloadPolicy {
    fun isAppOwnedDownload(
        ownerPackage: String?,
        relativePath: String?,
        packageName: String
    ): Boolean = ownerPackage == packageName &&
        relativePath?.trimEnd('/') == Environment.DIRECTORY_DOWNLOADS
}
