// Stand-in for expo-file-system's legacy option records (expo-file-system cannot run here): only the
// members this project reads.
package expo.modules.filesystem.legacy

class ReadingOptions(
  var length: Int? = null,
  var position: Int? = null,
)

enum class EncodingType {
  UTF8,
  BASE64,
}

class DeletingOptions

class DownloadOptionsLegacy

class RelocatingOptions

class FileSystemUploadOptions
