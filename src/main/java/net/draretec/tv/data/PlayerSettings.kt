package net.draretec.tv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-local playback preferences (quality + subtitle language), stored in
 * SharedPreferences.
 */
class PlayerSettings(context: Context) {

    /**
     * The file is private to the app. Setters use apply(), so the getter sees a new value at once
     * while the disk write happens in the background.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stored video quality; 0 when nothing is stored. */
    var videoQuality: Int
        get() = prefs.getInt(KEY_QUALITY, 0)
        set(value) { prefs.edit().putInt(KEY_QUALITY, value).apply() }

    /** Subtitle language, or null when none is stored. */
    var subtitleLanguage: String?
        get() = prefs.getString(KEY_SUBTITLES, null)
        set(value) { prefs.edit().putString(KEY_SUBTITLES, value).apply() }

    /**
     * Renaming these leaves previously stored values unreachable.
     */
    private companion object {
        const val PREFS = "player"
        const val KEY_QUALITY = "video_quality"
        const val KEY_SUBTITLES = "subtitle_language"
    }
}
