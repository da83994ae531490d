package ru.rustore.sdk.pay.internal

internal class AcknowledgementStateMapper(
    private val processor: ClientDependencies,
) : (HttpResponse) -> Any? {
    override fun invoke(response: HttpResponse): Any? {
        // Reads "acknowledgementState" from the "body" object of the JSON response.
        val acknowledgementState = processor.responseDeserializer.parseAcknowledgementState(response.json)
        return acknowledgementState
    }
}
