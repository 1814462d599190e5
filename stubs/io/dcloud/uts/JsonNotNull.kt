// Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves: marks a field
// that the host's JSON conversion never leaves null.
package io.dcloud.uts

annotation class JsonNotNull
