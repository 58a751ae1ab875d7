package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The body of a progress report.
 */
@Serializable
data class ProgressRequest(
    val titleId: Int,
    val episodeId: Int? = null,
    val position: Int,
    val duration: Int? = null,
    val completed: Boolean? = null,
)
