package com.velvovik.adapters.exchange.rendering.models

/** What is known of a loaded exchange creative. */
class AdDetails(val creativeId: String?)
