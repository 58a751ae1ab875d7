package net.draretec.tv

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.crossfade

/**
 * Application entry point.
 *
 * Owns the single [AppContainer] (the app's service locator for API clients and
 * session state) whose lifecycle is scoped to the process.
 * Doubling as the [SingletonImageLoader.Factory] makes every image request go
 * through one shared, crossfading [ImageLoader].
 */
class DrareTecApp : Application(), SingletonImageLoader.Factory {

    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        // Created once per process, after super.onCreate.
        container = AppContainer(this)
    }

    /**
     * Coil calls this lazily to build the singleton loader.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context).crossfade(true).build()
}
