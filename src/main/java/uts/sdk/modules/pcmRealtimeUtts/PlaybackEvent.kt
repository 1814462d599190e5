/*
 * Playback event whose type, queuedBytes and startupLatencyMs are all required and marked
 * JsonNotNull, with no defaults.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlaybackEvent (
    @JsonNotNull
    open var type: String,
    @JsonNotNull
    open var queuedBytes: Number,
    @JsonNotNull
    open var startupLatencyMs: Number,
) : UTSObject()
