// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: base of the
// typed objects that the plug-in hands to JavaScript.
package io.dcloud.uts

open class UTSObject
