package net.draretec.tv.ui

import android.util.Log
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/** State of a remote fetch. */
sealed interface Load<out T> {
    /**
     * Nothing with covariant T lets these fit any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}

/** Maps a failure to a message the viewer can act on. */
fun Throwable.userMessage(): String {
    // Every failure is logged here, including those that map to the generic fallback message.
    Log.w("DrareTec", "request failed", this)
    return when (this) {
        is HttpException -> when (code()) {
            401 -> "Please sign in to continue."
            402 -> "An active membership is needed to watch."
            404 -> "This could not be found."
            429 -> "Too many requests. Please wait a moment and try again."
            else -> "DrareTec answered with an error (${code()}). Please try again."
        }
        is IOException -> "Can't reach DrareTec. Check the internet connection and try again."
        else -> "Something went wrong. Please try again."
    }
}

/**
 * A 422 carries the reason in the `message` field of its body. Returns that text when it is
 * present and not blank, otherwise null.
 */
fun Throwable.serverMessage(): String? {
    if (this !is HttpException || code() != 422) return null
    return runCatching {
        // A missing or empty body makes parsing throw, and runCatching turns that into null.
        val body = response()?.errorBody()?.string().orEmpty()
        // A body that is not an object, or a message that is not a primitive, also throws and
        // yields null.
        Json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.content
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

fun typeLabel(type: String): String = when (type) {
    "movie" -> "Movie"
    "series" -> "Series"
    "anime" -> "Anime"
    else -> type.replaceFirstChar { it.uppercase() }
}

/** Converts API seconds into a short human label. */
fun formatDuration(seconds: Int): String {
    // Integer division drops leftover seconds: 3725 gives 62 minutes, shown as "1h 2m"; anything
    // under 60 seconds shows "0m".
    val minutes = seconds / 60
    return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
}

/** m:ss / h:mm:ss from milliseconds. */
fun formatClock(millis: Long): String {
    // Negative input is clamped to zero. For example, 3_725_000 ms gives "1:02:05" and 65_000 ms
    // gives "1:05".
    val total = (millis / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
