/*
 * Shows a confirmation prompt through the injected showPrompt callback and hands the user's answer
 * back through the injected dispatch function. request builds a Prompt whose confirm and cancel
 * lambdas share one AtomicBoolean.
 */
package studio.cyneza.mail

import java.util.concurrent.atomic.AtomicBoolean

class AndroidPgpConfirmationGate(
    private val showPrompt: (Prompt) -> Unit,
    private val dispatch: (() -> Unit) -> Unit,
) {
    data class Prompt(
        val title: String,
        val message: String,
        val confirmLabel: String,
        val cancelLabel: String,
        val confirm: () -> Unit,
        val cancel: () -> Unit,
    )

    fun request(
        title: String,
        message: String,
        confirmLabel: String,
        cancelLabel: String = "Cancel",
        onConfirmed: () -> Unit,
        onCancelled: () -> Unit,
    ) {
        // Only the first choice made on the prompt is dispatched.
        val decision = AtomicBoolean(false)
        showPrompt(
            Prompt(
                title = title,
                message = message,
                confirmLabel = confirmLabel,
                cancelLabel = cancelLabel,
                confirm = {
                    if (decision.compareAndSet(false, true)) {
                        // compareAndSet checks and sets the flag in one atomic step. Even if
                        // confirm and cancel race on different threads, exactly one of onConfirmed
                        // or onCancelled reaches dispatch, and repeated taps do nothing.
                        dispatch(onConfirmed)
                    }
                },
                cancel = {
                    if (decision.compareAndSet(false, true)) {
                        dispatch(onCancelled)
                    }
                },
            ),
        )
    }
}
