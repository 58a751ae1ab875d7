package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * A fresh device code: the user approves userCode at verificationUrl, while the TV polls with
 * deviceCode every interval seconds until expiresIn seconds have passed.
 */
@Serializable
data class TvLoginStart(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val verificationUrlComplete: String,
    val interval: Int = 5,
    val expiresIn: Int = 600,
)
