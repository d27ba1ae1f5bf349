// Stand-in for the EspTouch SmartConfig library's IEsptouchTask (the real library is not
// available here). Only the members the app calls are declared.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    /** Whether datagrams go out with SO_BROADCAST set (needed for the broadcast target). */
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Sends the Wi-Fi credentials and waits (bounded) for devices to answer. Returns the devices
     * that answered, or one failed result when none did, or one cancelled result after
     * {@link #interrupt()}. A count of 0 or less waits the whole time for as many as answer.
     * Blocks: never call it on the UI thread.
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    /** Stops a running (or not yet started) executeForResults; it then returns cancelled. */
    void interrupt();
}
