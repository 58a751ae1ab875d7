package net.draretec.tv.ui

import android.net.Uri

/** Navigation routes. Slugs are Uri-encoded — a slug holding a "/" would break the path. */
object Routes {
    const val LOGIN = "login"
    const val MAIN = "main"

    const val SUBSCRIBE = "subscribe"

    /**
     * DETAILS and PLAYER are placeholder patterns. details() and player() build the matching
     * concrete routes.
     */
    const val DETAILS = "titles/{slug}"
    fun details(slug: String) = "titles/${Uri.encode(slug)}"

    const val PLAYER = "titles/{slug}/play?episode={episode}"
    /**
     * With no episode, the query part is left off entirely.
     */
    fun player(slug: String, episode: Int? = null): String =
        "titles/${Uri.encode(slug)}/play" +
            if (episode == null) "" else "?episode=$episode"
}
