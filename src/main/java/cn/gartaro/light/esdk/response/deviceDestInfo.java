/*
 * Without annotations, Gson matches the JSON keys destType and destID by field name.
 */
package cn.gartaro.light.esdk.response;

public class deviceDestInfo {
    public String destType;
    public int destID;
}
