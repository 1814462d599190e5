/*
 * Holds the same three frame fields as FrameOptions, but on a UTSJSONObject and assigned after
 * construction.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.UTSJSONObject

open class FrameOptionsJSONObject : UTSJSONObject() {
    open var sampleRate: Number? = null
    open var channels: Number? = null
    open var frameSize: Number? = null
}
