/*
 * Holds just a state string returned by a chip-based device search.
 */
package cn.gartaro.light.esdk.response;

public class searchDeviceByChip {
    public String state;
}
