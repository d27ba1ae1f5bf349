// Stand-in for the EspTouch SmartConfig library's IEsptouchResult (the real library is not
// available here). Only the members the app uses are declared.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** One device's answer, or the single failed / cancelled outcome of a run. */
public interface IEsptouchResult {
    /** True when a device answered. */
    boolean isSuc();

    /** True when the run was interrupted. */
    boolean isCancelled();

    /** Address the answering device reported; null for a failed or cancelled outcome. */
    InetAddress getInetAddress();

    /** The device's station MAC as "aa:bb:cc:dd:ee:ff"; null for a failed or cancelled outcome. */
    String getBssid();
}
