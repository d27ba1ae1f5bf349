/*
 * Gson model for one scanned access point, read from the short JSON keys s, r and e. The SSID
 * arrives hex-encoded and is decoded to text only when getSSID is called. main parses a sample
 * JSON array and prints each decoded SSID with its rssi.
 */
package cn.gartaro.light.esdk.request.lmode;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class accessPointInfo {
    @SerializedName("s")
    private String ssid;

    public String getSSID() {
        return fromHex(ssid);
    }

    @SerializedName("r")
    public String rssi;

    @SerializedName("e")
    public int encrypted;

    /**
     * Reads two hex digits per byte and builds the text with the platform default charset. For
     * example, "4142" gives the bytes 0x41 and 0x42. Null or empty input returns null, an odd
     * trailing digit is dropped, and a non-hex pair throws NumberFormatException.
     */
    private static String fromHex(String hexEncoding) {
        String texts = null;
        if (hexEncoding != null && hexEncoding.length() > 0) {
            byte[] bytes = new byte[hexEncoding.length() / 2];
            int end;
            for (int start = 0, i = 0; (end = start + 2) <= hexEncoding.length(); start = end, i++) {
                String hex = hexEncoding.substring(start, end);
                int v = Integer.parseInt(hex, 16);
                byte b = (byte) (v & 0xFF);
                bytes[i] = b;
            }
            texts = new String(bytes);
        }
        return texts;
    }

    public static void main(String[] args) {
        String json = "[{\"s\":\"4368696e616e65742d393663\",\"r\":100,\"e\":1},\n{\"s\":\"363032\",\"r\":66,\"e\":1},\n{\"s\":\"54502d4c494e4b5fe6b6a6\",\"r\":42,\"e\":1},\n{\"s\":\"e998bfe5bca5e99980e4bd9b\",\"r\":38,\"e\":1},\n{\"s\":\"4368696e614e65742d4e67677a\",\"r\":38,\"e\":1}]\n";
        Gson gson = new Gson();
        accessPointInfo[] aps = gson.fromJson(json, accessPointInfo[].class);
        for (int i = 0; i != aps.length; i++) {
            System.out.println(aps[i].getSSID() + " " + aps[i].rssi);
        }
    }
}
