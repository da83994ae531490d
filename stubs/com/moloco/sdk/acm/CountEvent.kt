// Stand-in for the Moloco SDK's client metrics: a named count event with tags.
package com.moloco.sdk.acm

class CountEvent(val name: String) {
    val tags: MutableMap<String, String> = linkedMapOf()

    fun withTag(key: String, value: String): CountEvent = apply { tags[key] = value }
}
