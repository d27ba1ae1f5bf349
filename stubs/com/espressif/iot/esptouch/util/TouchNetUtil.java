// Stand-in for the EspTouch SmartConfig library's util.TouchNetUtil (the real library is not
// available here). Only the members the app calls are declared.
package com.espressif.iot.esptouch.util;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

public final class TouchNetUtil {
    private TouchNetUtil() {
    }

    /**
     * The connected network's SSID as bytes. WifiInfo.getSSID() wraps an SSID that decodes as
     * UTF-8 in double quotes and gives any other SSID as bare hex digits; both are turned back
     * into the raw bytes. Returns null when there is no readable SSID.
     */
    public static byte[] getOriginalSsidBytes(WifiInfo info) {
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1).getBytes(StandardCharsets.UTF_8);
        }
        String hex = ssid.startsWith("0x") ? ssid.substring(2) : ssid;
        byte[] raw = hexToBytes(hex);
        return raw != null ? raw : ssid.getBytes(StandardCharsets.UTF_8);
    }

    /** "aa:bb:cc:dd:ee:ff" (or with '-') to 6 bytes; null or empty gives an empty array. */
    public static byte[] parseBssid2bytes(String bssid) {
        if (bssid == null || bssid.isEmpty()) {
            return new byte[0];
        }
        String[] parts = bssid.split("[:-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("bad BSSID: " + bssid);
        }
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            byte[] b = parts[i].length() == 1 ? hexToBytes("0" + parts[i]) : hexToBytes(parts[i]);
            if (b == null || b.length != 1) {
                throw new IllegalArgumentException("bad BSSID: " + bssid);
            }
            out[i] = b[0];
        }
        return out;
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
