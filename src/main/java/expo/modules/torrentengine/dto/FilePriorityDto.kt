package expo.modules.torrentengine.dto

/**
 * The priority (0 to 7, libtorrent's scale) of the file at index.
 */
class FilePriorityDto {
  var index: Int = 0
  var priority: Int = 4
}
