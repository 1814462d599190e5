package uts.sdk.modules.pcmRealtimeUtts;

public final class R {
    private R() {}
}
