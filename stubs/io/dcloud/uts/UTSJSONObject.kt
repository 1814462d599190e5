// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: base of the
// option objects that JavaScript hands to the plug-in.
package io.dcloud.uts

open class UTSJSONObject
