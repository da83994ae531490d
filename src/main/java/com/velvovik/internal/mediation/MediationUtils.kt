package com.velvovik.internal.mediation

/** All bits of the flag are set. */
internal fun Int.hasFlag(flag: Int): Boolean = this and flag == flag
