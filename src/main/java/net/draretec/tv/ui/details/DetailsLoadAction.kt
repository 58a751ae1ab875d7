/*
 * Wraps the view model's load call as a no-argument function object.
 */
package net.draretec.tv.ui.details

// Reference to DetailsViewModel.load.
internal class DetailsLoadAction(private val viewModel: DetailsViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.load()
}
