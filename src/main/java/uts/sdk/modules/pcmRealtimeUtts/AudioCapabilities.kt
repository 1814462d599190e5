/*
 * Holds three availability flags, each defaulting to false and marked JsonNotNull, so an unset
 * flag reads false.
 */
package uts.sdk.modules.pcmRealtimeUtts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AudioCapabilities (
    @JsonNotNull
    open var aecAvailable: Boolean = false,
    @JsonNotNull
    open var noiseSuppressorAvailable: Boolean = false,
    @JsonNotNull
    open var agcAvailable: Boolean = false,
) : UTSObject()
