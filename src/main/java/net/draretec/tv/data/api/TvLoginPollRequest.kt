package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/** Encodes as one "device_code" field. */
@Serializable
data class TvLoginPollRequest(val deviceCode: String)
