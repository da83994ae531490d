/*
 * Iterates over the slot's sources whose format equals targetFormat and that have a positive
 * weight at their own index in at least one weights row. It looks one element ahead, so hasNext
 * only checks the buffered value; a null slot yields nothing.
 */
package com.velvovik.internal.content

import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.mediation.MediationSourceInfo

internal class UnitIterator(
    private val source: AdapterSlot?,
    private val targetFormat: Int
) : Iterator<MediationSourceInfo> {

    private var index: Int = 0
    private var next: MediationSourceInfo? = null

    init {
        moveToNext()
    }

    override fun hasNext(): Boolean {
        return next != null
    }

    override fun next(): MediationSourceInfo {
        // Calling this when hasNext is false throws through the null assertion.
        val next = next!!
        moveToNext()
        return next
    }

    private fun moveToNext() {
        next = null
        val source = source ?: return
        while (index < source.sources.size) {
            val unit = source.sources[index]
            // Advanced before the checks so each source is visited once, while activeIndex keeps
            // its position for the weight lookup.
            val activeIndex = index++
            if (unit.source.format == targetFormat) {
                source.weights.forEach {
                    // Null rows and rows too short for the index are skipped; with rows [[0f, 1f]]
                    // and both sources matching, only the second is yielded.
                    val weight = it?.getOrNull(activeIndex)
                    if (weight != null && weight > 0f) {
                        next = unit
                        return
                    }
                }
            }
        }
    }
}
