package app.example

import app.torrent.engine.TorrentRuntime
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start of the program: runs the script named by -Dscript, one call a line, e.g.
 * `TorrentEngine.addMagnet "magnet:?xt=..."` (JSON values as arguments), `seed <file>`, `wait N`
 * and `# comments`. `$hash` and `$magnet` stand for the last seed's info hash and magnet link.
 * After each call it prints the events sent, the notifications posted and the activities started.
 */
@RunWith(TorrentEngineRunner::class)
class ExampleScript {
  private val host = ExpoHost()
  private var seed: LocalSeed? = null
  private val shown = HashSet<String>()

  @Test
  fun run() {
    val script = File(System.getProperty("script")?.ifEmpty { null } ?: "examples/main-flow.txt")
    try {
      script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        println("> $line")
        runLine(line.replace("\$hash", seed?.infoHash ?: "").replace("\$magnet", seed?.magnet ?: ""))
        report()
      }
    } finally {
      seed?.stop()
      host.shutdown()
    }
  }

  private fun runLine(line: String) {
    val command = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "")
    when (command) {
      "seed" -> {
        seed?.stop()
        seed = LocalSeed(File(rest)).also { println("seeding ${it.infoHash}\n${it.torrentFile}\n${it.magnet}") }
      }
      "wait" -> repeat((rest.toDouble() * 10).toInt()) {
        seed?.offer(TorrentRuntime.getInstance(host.app).session?.getStats()?.listenPort ?: 0)
        host.pass(100)
      }
      else -> {
        val tokener = JSONTokener(rest)
        val args = ArrayList<Any?>()
        while (tokener.more()) args += plain(tokener.nextValue())
        println(host.call(command, *args.toTypedArray()))
      }
    }
  }

  private fun plain(value: Any?): Any? =
    when (value) {
      JSONObject.NULL -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      else -> value
    }

  private fun report() {
    host.events.forEach { (name, body) -> if (!name.endsWith("onTorrentUpdate") && !name.endsWith("onDhtStats")) println("  event $name $body") }
    host.events.clear()
    for (notification in host.notifications()) {
      val text = host.describe(notification)
      if (shown.add(text)) println("  notification $text")
    }
    host.startedActivities().forEach { println("  activity ${host.describe(it)}") }
  }
}
