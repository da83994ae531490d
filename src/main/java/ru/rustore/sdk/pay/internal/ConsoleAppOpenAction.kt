/*
 * Forwards a name-and-request pair to the config's openRequestFactory and returns whatever its
 * execute call yields.
 */
package ru.rustore.sdk.pay.internal

internal class ConsoleAppOpenAction(private val config: ConsoleAppOpenConfig) : (Pair<String, HttpRequest.Get>) -> Any? {
    // от ConsoleAppOpenConfig
    override operator fun invoke(
        it: Pair<String, HttpRequest.Get>,
    ) = config.openRequestFactory.execute(it.first, it.second)
}
