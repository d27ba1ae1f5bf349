/*
 * One page of devices; it declares the Pagination fields itself rather than extending that class.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class deviceListResponse {
    public int                 page;
    public int                 count;
    public int                 total;
    @SerializedName("devices")
    public deviceInfoResponse[] Devices;
}
