/*
 * Light node edit body with an address plus a new name and spec.
 */
package cn.gartaro.light.esdk.request;

public class modifyLightNodeRequest {
    public int addr;
    public String name;
    public String spec;
}
