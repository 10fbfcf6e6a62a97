/*
 * Immutable record of a file entry: index, path, sizes, priority.
 */
package app.dto

data class FileDto(
    val index: Int,
    val path: String,
    val length: Long,
    val bytesCompleted: Long,
    val priority: Int
)
