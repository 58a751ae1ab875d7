@file:JvmName("LoginViewModelKt")

package net.draretec.tv.ui.login

import android.os.Build

const val SUSPENDED_MESSAGE = "This account has been suspended."

/**
 * This text is shown as the Problem when a poll returns "limit".
 */
const val DEVICE_LIMIT_MESSAGE =
    "This account is already signed in on as many devices as it allows. " +
        "Sign one out on the website (Account, then Devices) and try again."

/** A human name for this TV, at most 80 characters. */
fun deviceName(): String =
    listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { !it.isNullOrBlank() }
        .joinToString(" ")
        .take(80)
