/*
 * Keeps an in-memory map of TorrentEntry records keyed by info hash and mirrors it to a versioned
 * JSON file. load builds the index from disk, and callers then change entries through putEntry,
 * removeEntry and the set methods. Nothing reaches disk until save is called. A LinkedHashMap
 * keeps insertion order, so saved entries follow the order in which they were loaded and added.
 */
package app.torrent.engine2

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class TorrentStateIndex
private constructor(
  private val stateFile: File,
  private val entries: MutableMap<String, TorrentEntry>,
  private val persistEnabled: Boolean,
) {
  // Returns a live view of the map's values, not a snapshot, so later changes to the index show
  // through it.
  fun allEntries(): Collection<TorrentEntry> = entries.values

  fun getEntry(infoHash: String): TorrentEntry? = entries[infoHash]

  // An entry with an existing infoHash replaces the old one, keeping its original position in the
  // order.
  fun putEntry(entry: TorrentEntry) {
    entries[entry.infoHash] = entry
  }

  fun removeEntry(infoHash: String) {
    entries.remove(infoHash)
  }

  fun save() {
    // Saving is disabled when the index on disk could not be read or has an unsupported version.
    if (!persistEnabled) return
    val entriesArray = JSONArray()
    for (entry in entries.values) {
      entriesArray.put(
        JSONObject()
          .put("infoHash", entry.infoHash)
          .put("name", entry.name)
          .put("savePath", entry.savePath)
          .put("addedTime", entry.addedTime)
          .put("wasRunning", entry.wasRunning)
          .put("completedNotified", entry.completedNotified)
          .put("magnetUri", entry.magnetUri)
          .put("storageMode", entry.storageMode),
      )
    }
    val root =
      JSONObject()
        .put("version", 3)
        .put("entries", entriesArray)
    PersistenceFiles.writeFileAtomically(
      stateFile,
      root.toString().toByteArray(Charsets.UTF_8),
    )
  }

  // Unknown hashes are ignored. Because entries are immutable data classes, the stored entry is
  // replaced with a modified copy.
  fun setCompletedNotified(
    infoHash: String,
    value: Boolean,
  ) {
    val entry = entries[infoHash] ?: return
    entries[infoHash] = entry.copy(completedNotified = value)
  }

  fun setWasRunning(
    infoHash: String,
    value: Boolean,
  ) {
    val entry = entries[infoHash] ?: return
    entries[infoHash] = entry.copy(wasRunning = value)
  }

  companion object {
    private const val TAG = "TorrentEngine/Persistence"

    fun load(stateFile: File): TorrentStateIndex {
      val bytes =
        PersistenceFiles.readFileOrNull(stateFile)
          ?: return TorrentStateIndex(stateFile, LinkedHashMap(), !stateFile.exists())
      val entries = LinkedHashMap<String, TorrentEntry>()
      try {
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        val version = root.optInt("version", 1)
        // A file without a version counts as version 1. A newer one, for example version 4, yields
        // an empty index with saving disabled.
        if (version > 3) {
          Log.w(
            TAG,
            "State index version $version is unsupported",
          )
          return TorrentStateIndex(stateFile, entries, false)
        }
        // A missing entries array, or a record without infoHash, throws into the catch below.
        val array = root.getJSONArray("entries")
        for (i in 0 until array.length()) {
          val item = array.getJSONObject(i)
          val entry =
            TorrentEntry(
              infoHash = item.getString("infoHash"),
              name = item.optString("name"),
              savePath = item.optString("savePath"),
              addedTime = item.optLong("addedTime"),
              wasRunning = item.optBoolean("wasRunning", true),
              completedNotified = item.optBoolean("completedNotified", false),
              magnetUri = item.optString("magnetUri"),
              storageMode = item.optString("storageMode", "legacy"),
            )
          entries[entry.infoHash] = entry
        }
      } catch (error: Exception) {
        Log.w(TAG, "State index corrupt: ${error.message}")
      }
      return TorrentStateIndex(stateFile, entries, true)
    }
  }
}
