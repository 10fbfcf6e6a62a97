/*
 * Immutable record of one peer; data class equality compares all eight fields.
 */
package app.dto

data class PeerDto(
    val address: String,
    val port: Int,
    val clientName: String,
    val isUTP: Boolean,
    val isEncrypted: Boolean,
    val rateToClient: Long,
    val rateToPeer: Long,
    val progress: Double
)
