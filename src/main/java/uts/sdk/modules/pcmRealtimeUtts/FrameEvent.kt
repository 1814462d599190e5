/*
 * Carries one frame as a Base64 string; isLastFrame defaults to false unless set.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FrameEvent (
    @JsonNotNull
    open var pcmBase64: String,
    @JsonNotNull
    open var isLastFrame: Boolean = false,
) : UTSObject()
