/*
 * Converts the engine settings DTO into a libtorrent4j SettingsPack, merges partial updates into a
 * fresh DTO, turns a full DTO back into a partial one, and range-checks values. Some pack entries
 * come straight from DTO fields. Others are fixed regardless of the DTO: bootstrap nodes, tracker
 * announce behaviour, HTTPS tracker validation, the alert mask and queue size, and the allowed
 * encryption level. applyPartial performs no checks of its own, so validate is what rejects
 * out-of-range values.
 */
package app.torrent.engine

import expo.modules.torrentengine.dto.EngineSettingsDto
import expo.modules.torrentengine.dto.PartialEngineSettingsDto
import kotlin.math.max
import kotlin.math.roundToInt
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.swig.alert
import org.libtorrent4j.swig.settings_pack

internal fun EngineSettingsDto.toSettingsPack(): SettingsPack =
  SettingsPack().apply {
    setBoolean(settings_pack.bool_types.enable_dht.swigValue(), dht)
    setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), lsd)
    setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), utp)
    // One utp flag drives both outgoing and incoming uTP.
    setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), utp)
    // pex is not a direct switch. It sets the PEX peer cap to 50 when on and 0 when off.
    setInteger(settings_pack.int_types.max_pex_peers.swigValue(), if (pex) 50 else 0)
    setString(
      settings_pack.string_types.dht_bootstrap_nodes.swigValue(),
      "dht.libtorrent.org:25401,router.bittorrent.com:6881,dht.transmissionbt.com:6881,outer.silotis.us:6881",
    )
    // Announcing to every tracker and every tier, and validating HTTPS trackers, are always on.
    setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
    setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
    setBoolean(settings_pack.bool_types.validate_https_trackers.swigValue(), true)

    // Mask out the verbose log categories; all other alert categories stay enabled.
    val hidden =
      alert.session_log_notification
        .or_(alert.torrent_log_notification)
        .or_(alert.peer_log_notification)
        .or_(alert.dht_log_notification)
        .or_(alert.port_mapping_log_notification)
        .or_(alert.picker_log_notification)
    // All categories AND NOT hidden clears exactly the six log bits and leaves every other alert
    // category set.
    val mask = alert.all_categories.and_(hidden.inv())
    setInteger(settings_pack.int_types.alert_mask.swigValue(), mask.to_int())
    setInteger(settings_pack.int_types.alert_queue_size.swigValue(), 5000)

    setString(
      settings_pack.string_types.listen_interfaces.swigValue(),
      if (listenPortStart ==
        listenPortEnd
      ) {
        "0.0.0.0:$listenPortStart,[::]:$listenPortStart"
      } else {
        "0.0.0.0:$listenPortStart-$listenPortEnd,[::]:$listenPortStart-$listenPortEnd"
      },
    )

    connectionsLimit(maxConnections)
    setInteger(settings_pack.int_types.unchoke_slots_limit.swigValue(), maxUploads)
    activeDownloads(maxActiveDownloads)
    activeSeeds(maxActiveSeeds)
    // The overall active limit is the sum of downloads and seeds, never below 1: 3 and 5 give 8,
    // while 0 and 0 give 1.
    activeLimit(max(maxActiveDownloads + maxActiveSeeds, 1))
    downloadRateLimit(downloadRateLimit)
    uploadRateLimit(uploadRateLimit)
    // The ratio is stored times 100, rounded: 1.5 becomes 150, 0.333 becomes 33. Zero or a
    // negative value becomes 0.
    setInteger(
      settings_pack.int_types.share_ratio_limit.swigValue(),
      if (seedRatioLimit > 0) (seedRatioLimit * 100).roundToInt() else 0,
    )

    // Any string other than "forced" or "disabled" maps to pe_enabled. The same policy is applied
    // to outgoing and incoming connections.
    val encPolicy =
      when (encryption) {
        "forced" -> settings_pack.enc_policy.pe_forced
        "disabled" -> settings_pack.enc_policy.pe_disabled
        else -> settings_pack.enc_policy.pe_enabled
      }
    setInteger(settings_pack.int_types.out_enc_policy.swigValue(), encPolicy.swigValue())
    setInteger(settings_pack.int_types.in_enc_policy.swigValue(), encPolicy.swigValue())
    // Both plaintext and RC4 levels are always allowed, whatever the policy.
    setInteger(settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue())
  }

/**
 * Builds a new DTO and leaves the receiver unchanged. A null field in p keeps the current value,
 * and a non-null one replaces it without any checks.
 */
internal fun EngineSettingsDto.applyPartial(p: PartialEngineSettingsDto): EngineSettingsDto =
  EngineSettingsDto().apply {
    downloadDir = p.downloadDir ?: this@applyPartial.downloadDir
    listenPortStart = p.listenPortStart ?: this@applyPartial.listenPortStart
    listenPortEnd = p.listenPortEnd ?: this@applyPartial.listenPortEnd
    maxConnections = p.maxConnections ?: this@applyPartial.maxConnections
    maxUploads = p.maxUploads ?: this@applyPartial.maxUploads
    maxActiveDownloads = p.maxActiveDownloads ?: this@applyPartial.maxActiveDownloads
    maxActiveSeeds = p.maxActiveSeeds ?: this@applyPartial.maxActiveSeeds
    dht = p.dht ?: this@applyPartial.dht
    pex = p.pex ?: this@applyPartial.pex
    lsd = p.lsd ?: this@applyPartial.lsd
    utp = p.utp ?: this@applyPartial.utp
    encryption = p.encryption ?: this@applyPartial.encryption
    uploadRateLimit = p.uploadRateLimit ?: this@applyPartial.uploadRateLimit
    downloadRateLimit = p.downloadRateLimit ?: this@applyPartial.downloadRateLimit
    seedRatioLimit = p.seedRatioLimit ?: this@applyPartial.seedRatioLimit
  }

/**
 * Copies every field that applyPartial reads, so applyPartial(toPartial()) reproduces all fifteen
 * values.
 */
internal fun EngineSettingsDto.toPartial(): PartialEngineSettingsDto =
  PartialEngineSettingsDto().apply {
    downloadDir = this@toPartial.downloadDir
    listenPortStart = this@toPartial.listenPortStart
    listenPortEnd = this@toPartial.listenPortEnd
    maxConnections = this@toPartial.maxConnections
    maxUploads = this@toPartial.maxUploads
    maxActiveDownloads = this@toPartial.maxActiveDownloads
    maxActiveSeeds = this@toPartial.maxActiveSeeds
    dht = this@toPartial.dht
    pex = this@toPartial.pex
    lsd = this@toPartial.lsd
    utp = this@toPartial.utp
    encryption = this@toPartial.encryption
    uploadRateLimit = this@toPartial.uploadRateLimit
    downloadRateLimit = this@toPartial.downloadRateLimit
    seedRatioLimit = this@toPartial.seedRatioLimit
  }

/**
 * The first failing check throws IllegalArgumentException with its message. Connections must be at
 * least 1, while upload slots and active limits may be 0. Rates have no upper bound. It returns
 * this for chaining.
 */
internal fun EngineSettingsDto.validate(): EngineSettingsDto {
  require(listenPortStart in 0..65535) { "Invalid start port" }
  require(listenPortEnd in 0..65535) { "Invalid end port" }
  require(listenPortEnd >= listenPortStart) { "End port must not precede start port" }
  require(maxConnections in 1..10000) { "Invalid connection limit" }
  require(maxUploads in 0..10000) { "Invalid upload slot limit" }
  require(maxActiveDownloads in 0..10000) { "Invalid active download limit" }
  require(maxActiveSeeds in 0..10000) { "Invalid active seed limit" }
  require(uploadRateLimit >= 0) { "Invalid upload rate limit" }
  require(downloadRateLimit >= 0) { "Invalid download rate limit" }
  require(seedRatioLimit >= 0) { "Invalid seed ratio limit" }
  require(encryption in setOf("forced", "enabled", "disabled")) { "Invalid encryption mode" }
  return this
}
