/*
 * Callback interface that receives the current Wi-Fi connection details together with its DHCP
 * information.
 */
package cn.gartaro.light.interfaces;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

public interface WifiChangedListener {
    void onWifiChanged(WifiInfo wifiInfo,DhcpInfo dhcpInfo);
}
