/*
 * Keeps listeners in a singly linked list. Changes are made under the object's lock, and root is
 * volatile, so callers read the list by walking next from root without taking the lock.
 */
package com.velvovik.sdk.base

/** A list of listeners, walked from root through next. */
class CASEvent<T> {
    class Node<T>(@JvmField val value: T, @JvmField var next: Node<T>?)

    @Volatile
    @JvmField
    var root: Node<T>? = null

    @Synchronized
    fun add(listener: T) {
        var node = root
        if (node == null) {
            root = Node(listener, null)
            return
        }
        while (true) {
            // Listeners are compared with equals, so adding the same one twice leaves one node.
            if (node!!.value == listener) return
            val next = node.next ?: break
            node = next
        }
        node.next = Node(listener, null)
    }

    @Synchronized
    fun remove(listener: T) {
        var previous: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                // Removing the head moves root; any other match is unlinked by making the previous
                // node skip it.
                if (previous == null) root = node.next else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
