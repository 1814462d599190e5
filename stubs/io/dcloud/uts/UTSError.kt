// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: the error
// object that reaches a JavaScript error callback.
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)
