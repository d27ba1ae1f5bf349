// Stand-in for the EspTouch SmartConfig library's result class (the real library is not
// available here): a plain value implementing IEsptouchResult.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Holds one run outcome as fixed values. failed() and cancelled() leave both the MAC and the
 * address null.
 */
final class EsptouchResult implements IEsptouchResult {
    private final boolean suc;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress address;

    EsptouchResult(boolean suc, boolean cancelled, String bssid, InetAddress address) {
        this.suc = suc;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.address = address;
    }

    static EsptouchResult failed() {
        return new EsptouchResult(false, false, null, null);
    }

    static EsptouchResult cancelled() {
        return new EsptouchResult(false, true, null, null);
    }

    @Override public boolean isSuc() { return suc; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public InetAddress getInetAddress() { return address; }
    @Override public String getBssid() { return bssid; }

    @Override
    public String toString() {
        return "EsptouchResult{suc=" + suc + ", cancelled=" + cancelled + ", bssid=" + bssid
                + ", address=" + (address == null ? null : address.getHostAddress()) + "}";
    }
}
