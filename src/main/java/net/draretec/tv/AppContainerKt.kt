@file:JvmName("AppContainerKt")

package net.draretec.tv

import androidx.compose.runtime.staticCompositionLocalOf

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
