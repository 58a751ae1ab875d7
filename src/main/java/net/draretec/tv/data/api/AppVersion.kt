package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * App version info: version name, version code and download URL.
 */
@Serializable
data class AppVersion(
    val version: String,
    val versionCode: Int,
    val url: String,
)
