/*
 * Runs a block once and stores its value or its failure in the holder. It then opens the holder's
 * latch so waiting readers continue, whichever way the block ended.
 */
package ru.rustore.sdk.pay.internal

internal class RunCatchingTask<T>(
    val block: () -> T,
    val holder: Lazy2<T>,
) : () -> Unit {

    override fun invoke() {
        val result = runCatching { block.invoke() }
        if (result.isSuccess) {
            holder.value = result.getOrNull()
        }
        result.exceptionOrNull()?.let {
            holder.error = it
        }
        // Releases the threads waiting for the result
        holder.latch.countDown()
    }
}
