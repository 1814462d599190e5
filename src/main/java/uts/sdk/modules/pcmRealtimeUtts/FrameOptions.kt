/*
 * Optional frame settings; each field is nullable and defaults to null when omitted.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.UTSObject

open class FrameOptions (
    open var sampleRate: Number? = null,
    open var channels: Number? = null,
    open var frameSize: Number? = null,
) : UTSObject()
