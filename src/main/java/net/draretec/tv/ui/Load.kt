package net.draretec.tv.ui

/** State of a remote fetch. */
sealed interface Load<out T> {
    /**
     * Nothing with covariant T lets these fit any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}
