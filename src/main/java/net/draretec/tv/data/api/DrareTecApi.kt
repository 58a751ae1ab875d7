/*
 * Declares the Retrofit endpoints the app calls, each as a suspend function that returns a
 * deserialized model or nothing. Paths are relative, so the base URL given where the interface is
 * built decides the server. Nullable query parameters default to null, and Retrofit leaves those
 * out of the URL, so callers pass only the filters they need. Login has two routes: a code from
 * sendLoginCode checked by verifyLoginCode, or startTvLogin followed by pollTvLogin. Both routes
 * end in a TvLoginPoll.
 */
package net.draretec.tv.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DrareTecApi {

    @GET("home")
    suspend fun home(): Home

    @GET("app")
    suspend fun appVersion(): AppVersion

    /**
     * page defaults to 1, so a caller that walks through results must pass each next page number
     * itself.
     */
    @GET("titles")
    suspend fun titles(
        @Query("type") type: String? = null,
        @Query("genre") genre: String? = null,
        @Query("stream") stream: Int? = null,
        @Query("year") year: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int = 1,
    ): Page<TitleCard>

    @GET("titles/{slug}")
    suspend fun title(@Path("slug") slug: String): TitleResponse

    @GET("search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: String? = null,
        @Query("page") page: Int = 1,
    ): Page<TitleCard>

    /**
     * Returns one Row rather than a Page, so a ranking takes no page parameter.
     */
    @GET("rankings/{list}")
    suspend fun ranking(@Path("list") list: String): Row

    @GET("genres")
    suspend fun genres(): GenreList

    // --- Auth ---
    @POST("login/code")
    suspend fun sendLoginCode(@Body body: LoginCodeRequest): LoginCodeSent

    @POST("login/code/verify")
    suspend fun verifyLoginCode(@Body body: LoginCodeVerifyRequest): TvLoginPoll

    // --- Streaming ---
    @GET("titles/{slug}/playback")
    suspend fun playback(
        @Path("slug") slug: String,
        @Query("episode") episode: Int? = null,
    ): Playback

    /** Marks a video source as failed. */
    @POST("video-sources/{id}/failed")
    suspend fun reportSourceFailed(@Path("id") id: Int)

    @POST("progress")
    suspend fun saveProgress(@Body body: ProgressRequest): ProgressSaved

    // --- Watch history ---
    @GET("history")
    suspend fun history(): DataList<WatchItem>

    /** Removes one entry from watch history. */
    @DELETE("history/{id}")
    suspend fun forgetHistory(@Path("id") id: Int)

    // --- TV device auth ---
    @POST("tv-login")
    suspend fun startTvLogin(@Body body: TvLoginRequest): TvLoginStart

    /**
     * Follows startTvLogin and returns the same TvLoginPoll type as verifyLoginCode.
     */
    @POST("tv-login/poll")
    suspend fun pollTvLogin(@Body body: TvLoginPollRequest): TvLoginPoll

    // --- Account ---
    @GET("me")
    suspend fun me(): MeResponse

    /**
     * Returns Unit, so any response body is dropped, and a non-2xx response surfaces as an
     * exception.
     */
    @POST("logout")
    suspend fun logout()

    @GET("favorites")
    suspend fun favorites(@Query("page") page: Int = 1): Page<TitleCard>

    /**
     * The request has no body to name the wanted state, so the returned FavoriteState is where the
     * outcome is read.
     */
    @POST("titles/{slug}/favorite")
    suspend fun toggleFavorite(@Path("slug") slug: String): FavoriteState
}
