/*
 * Mirrors the PlaybackOptions fields on a UTSJSONObject with no constructor parameters, so fields
 * are assigned afterward.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.UTSJSONObject

open class PlaybackOptionsJSONObject : UTSJSONObject() {
    open var sampleRate: Number? = null
    open var channels: Number? = null
    open var prebufferBytes: Number? = null
}
