package net.draretec.tv.data.api

import net.draretec.tv.data.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` to outgoing requests when signed in. Reads the
 * current token at call time, so sign-in/sign-out takes effect without rebuilding the client.
 *
 * Session revocation: a 401 clears the session only when the current token still equals
 * the one this request carried; a 401 for a token that has since been replaced is a stale
 * response from a superseded session and is ignored.
 */
class AuthInterceptor(private val session: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Snapshotted once, so the header and the 401 check use the same token.
        val sentToken = session.token.value
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .apply {
                // When signed out, requests go without an Authorization header.
                if (sentToken != null) header("Authorization", "Bearer $sentToken")
            }
            .build()
        val response = chain.proceed(request)
        // A 401 on a request sent without a token never signs anyone out.
        if (response.code == 401 && sentToken != null && session.token.value == sentToken) {
            session.signOut()
        }
        // The 401 response still reaches the caller.
        return response
    }
}
