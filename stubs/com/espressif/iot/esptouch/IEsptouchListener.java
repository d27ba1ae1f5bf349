// Stand-in for the EspTouch SmartConfig library's IEsptouchListener (the real library is not
// available here). Only the member the app calls is declared.
package com.espressif.iot.esptouch;

/** Told about each device that answers while {@link IEsptouchTask#executeForResults} runs. */
public interface IEsptouchListener {
    /** Called on the thread running executeForResults, once per newly answering device. */
    void onEsptouchResultAdded(IEsptouchResult result);
}
