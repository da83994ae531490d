package com.velvovik.internal

import org.json.JSONObject

/**
 * Writes JSON text: name (or key) before each value in an object, open/begin and close/end for
 * objects, OBJECT or ARRAY to open the other kind.
 */
class JsonWriter(@JvmField val buffer: StringBuilder = StringBuilder(256)) {
    /**
     * One entry per open scope, true for an object. The last entry is the innermost scope.
     */
    private val scopes = ArrayList<Boolean>()
    /**
     * True until the current scope holds a value, so its first value gets no comma.
     */
    private var first = true
    /**
     * Set by name so the value that follows takes no comma of its own.
     */
    private var afterName = false

    val builder: StringBuilder get() = buffer

    private fun beforeValue() {
        if (afterName) {
            afterName = false
            return
        }
        if (!first) buffer.append(',')
        first = false
    }

    fun open(type: Int = OBJECT): JsonWriter {
        beforeValue()
        val isObject = type == OBJECT
        buffer.append(if (isObject) '{' else '[')
        scopes.add(isObject)
        // A new scope has no values yet, so its first member takes no comma.
        first = true
        return this
    }

    fun begin(): JsonWriter = open(OBJECT)

    fun beginArray(): JsonWriter = open(ARRAY)

    fun close(): JsonWriter {
        // An extra close is ignored rather than failing.
        if (scopes.isEmpty()) return this
        val isObject = scopes.removeAt(scopes.size - 1)
        buffer.append(if (isObject) '}' else ']')
        // The closed scope counts as a value of its parent, so the next member takes a comma.
        first = false
        afterName = false
        return this
    }

    fun end(): JsonWriter = close()

    fun name(name: String): JsonWriter {
        // The name writes its own comma, and afterName then keeps beforeValue from adding another.
        if (!first) buffer.append(',')
        first = false
        buffer.append(JSONObject.quote(name)).append(':')
        afterName = true
        return this
    }

    fun key(name: String): JsonWriter = name(name)

    fun string(value: String?): JsonWriter {
        beforeValue()
        // A null string is written as JSON null, not as quoted text.
        buffer.append(if (value == null) "null" else JSONObject.quote(value))
        return this
    }

    fun number(value: Number): JsonWriter {
        beforeValue()
        // A whole double such as 2.0 is written as 2. NaN and infinities throw.
        buffer.append(JSONObject.numberToString(value))
        return this
    }

    fun decimal(value: Double): JsonWriter = number(value)

    /** Writes raw JSON text as the value. */
    fun token(json: String): JsonWriter {
        beforeValue()
        buffer.append(json)
        return this
    }

    fun value(value: Any?): JsonWriter = when (value) {
        // Booleans and JSON objects or arrays are written raw. Any other type is quoted as its
        // toString text.
        null -> token("null")
        is Number -> number(value)
        is Boolean -> token(value.toString())
        is JSONObject, is org.json.JSONArray -> token(value.toString())
        else -> string(value.toString())
    }

    fun value(value: Int): JsonWriter = number(value)
    fun value(value: Long): JsonWriter = number(value)
    fun value(value: Double): JsonWriter = number(value)
    fun value(value: Boolean): JsonWriter = token(value.toString())
    fun value(value: String?): JsonWriter = string(value)

    /** name(key).value(value) in one call. */
    fun put(key: String, value: Any?): JsonWriter = name(key).value(value)

    /** Two int fields in one call. */
    fun put(key1: String, value1: Int, key2: String, value2: Int): JsonWriter =
        name(key1).value(value1).name(key2).value(value2)

    /** Opens an object or an array as the bracket given ("{" or "["); the kind number is not read. */
    fun open(kind: Int, bracket: String): JsonWriter = open(if (bracket == "[") ARRAY else OBJECT)
    /**
     * Same as open(kind, bracket).
     */
    fun begin(kind: Int, bracket: String): JsonWriter = open(kind, bracket)
    fun token(kind: Int, bracket: String): JsonWriter = open(kind, bracket)

    /** Closes the scope open now; the numbers and bracket name the scope that ends. */
    fun close(kind: Int, state: Int, bracket: String): JsonWriter = close()
    /**
     * Same as close(); the arguments are ignored.
     */
    fun end(kind: Int, state: Int, bracket: String): JsonWriter = close()
    fun token(kind: Int, state: Int, bracket: String): JsonWriter = close()

    /**
     * The text so far; scopes not yet closed stay open.
     */
    override fun toString(): String = buffer.toString()

    companion object {
        const val OBJECT = 1
        const val ARRAY = 2
    }
}
