// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: a JavaScript
// callback handed to a ...ByJs function. The host implements invoke; fnJS caches the plug-in's
// Kotlin wrapper of it.
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
