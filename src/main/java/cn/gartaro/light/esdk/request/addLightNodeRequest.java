/*
 * Request body describing a light node by name, spec, address and line count.
 */
package cn.gartaro.light.esdk.request;

public class addLightNodeRequest {
    public String name;
    public String spec;
    public int addr;
    public int lines;
}
