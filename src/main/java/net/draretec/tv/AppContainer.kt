package net.draretec.tv

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import net.draretec.tv.data.PlayerSettings
import net.draretec.tv.data.SessionStore
import net.draretec.tv.data.api.AuthInterceptor
import net.draretec.tv.data.api.DrareTecApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Manual dependency container for the app.
 *
 * Responsibilities:
 *  - Owns the application-[Context]-scoped singletons for the app's lifetime.
 *  - Builds the [DrareTecApi] Retrofit client (Retrofit + OkHttp) with a JSON
 *    serializer that uses the `snake_case` naming strategy.
 *  - Hands shared instances like [SessionStore] (auth token),
 *    [PlayerSettings] (on-device playback preferences) and an application-scoped
 *    [CoroutineScope] to the rest of the app.
 *
 * Owned by [DrareTecApp], which exposes it.
 */
class AppContainer(context: Context) {
    /**
     * The application context keeps these long-lived singletons from holding on to an Activity.
     */
    val session = SessionStore(context.applicationContext)
    val playerSettings = PlayerSettings(context.applicationContext)

    // Long-lived scope for background work that outlives a single screen.
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unknown server fields are skipped, and absent keys fall back to null or defaults. SnakeCase
     * maps a property like versionCode to "version_code".
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    /**
     * The interceptor reads the token on every call, so this client is built once and never
     * rebuilt on sign-in.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor(session))
        .build()

    /**
     * Retrofit requires the base URL to end with "/" for relative endpoint paths.
     */
    val api: DrareTecApi = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DrareTecApi::class.java)
}

/**
 * Compose handle to the global [AppContainer].
 *
 * Fails with an error when read without a provided value.
 */
val LocalContainer = staticCompositionLocalOf<AppContainer> {
    // Fails fast if the root never provides a container. Being static, a changed value recomposes
    // the whole subtree.
    error("AppContainer is not provided")
}
