// Stand-in for the EspTouch SmartConfig library's util.ByteUtil (the real library is not
// available here). Only the member the app calls is declared.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The string's UTF-8 bytes; null gives an empty array. */
    public static byte[] getBytesByString(String string) {
        return string == null ? new byte[0] : string.getBytes(StandardCharsets.UTF_8);
    }
}
