/*
 * Wraps PlayerViewModel.retry as a no-argument callback; each invocation calls retry once.
 */
package net.draretec.tv.ui.player

class RetryAction(
  private val viewModel: PlayerViewModel,
) : Function0<Unit> {
  override fun invoke() {
    viewModel.retry()
  }
}
