/*
 * An Expo module named SendIntent that gives JavaScript two calls: one looks up a shared URI's
 * display name, and one deletes a shared file's folder under the app cache.
 */
package app.share

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File

class ShareIntentModule : Module() {
  override fun definition(): ModuleDefinitionData {
    return ModuleDefinition {
      Name("SendIntent")

      // Content URIs are looked up through the resolver's display-name column, and file URIs use
      // their last path segment. Any other scheme, a missing React context, a null cursor or an
      // empty result returns null.
      fun getDisplayName(uriString: String): String? {
        val uri = Uri.parse(uriString)
        when (uri.scheme) {
          ContentResolver.SCHEME_CONTENT -> {
            val ctx = appContext.reactContext ?: return null
            val cursor = ctx.contentResolver.query(
              uri,
              arrayOf(OpenableColumns.DISPLAY_NAME),
              null,
              null,
              null,
            )
            // use closes the cursor even when the early return leaves the block.
            cursor?.use {
              if (it.moveToFirst()) {
                return it.getString(0)
              }
            }
          }
          ContentResolver.SCHEME_FILE -> return uri.lastPathSegment
        }
        return null
      }
      Function("getDisplayName", ::getDisplayName)

      Function("cleanupSharedFile") { fileUri: String ->
        val ctx = appContext.reactContext
        if (ctx == null) {
          false
        } else {
          val path = Uri.parse(fileUri).path
          if (path == null) {
            false
          } else {
            val file = File(path)
            // Both paths are made canonical before the comparison, so a path like
            // shared-intents/../x is rejected. Adding the separator also rejects the root itself
            // and sibling folders such as shared-intents2.
            val root = File(ctx.cacheDir, "shared-intents").canonicalFile
            val canonicalFile = file.canonicalFile
            // Only files below the shared-intents cache directory may be removed
            if (!canonicalFile.path.startsWith(root.path + File.separator)) {
              false
            } else {
              val parent = canonicalFile.parentFile
              if (parent == null) {
                false
              } else {
                // This deletes the whole containing folder, not just the file: for
                // shared-intents/abc/photo.jpg, the folder abc goes. The call returns
                // deleteRecursively's success flag.
                parent.deleteRecursively()
              }
            }
          }
        }
      }
    }
  }
}
