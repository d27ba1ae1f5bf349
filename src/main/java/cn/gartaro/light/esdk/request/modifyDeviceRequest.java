/*
 * Device edit body with name, note and address strings.
 */
package cn.gartaro.light.esdk.request;

public class modifyDeviceRequest {
    public String name;
    public String note;
    public String address;
}
