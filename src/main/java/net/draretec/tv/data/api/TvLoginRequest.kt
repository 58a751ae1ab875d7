package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/** Asks for a device code; deviceName is how the account lists this TV. */
@Serializable
data class TvLoginRequest(val deviceName: String)
