/*
 * Holds one tracker's announce and scrape status as an immutable value.
 */
package app.dto

/**
 * Equality compares every field, including url and tier.
 */
data class TrackerDto(
    val url: String,
    val tier: Int,
    val seeders: Int,
    val leechers: Int,
    val downloads: Int,
    val lastAnnounceTime: Long,
    val lastAnnounceSucceeded: Boolean,
    val lastAnnounceMessage: String,
    val nextAnnounceTime: Long,
    val scrapeUrl: String,
)
