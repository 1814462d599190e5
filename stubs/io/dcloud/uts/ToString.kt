// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: JavaScript's
// toString(radix): a whole number in that radix, anything else as its own text.
package io.dcloud.uts

fun Any.toString(radix: Int): String = when (this) {
    is Byte, is Short, is Int, is Long -> (this as Number).toLong().toString(radix)
    else -> this.toString()
}
