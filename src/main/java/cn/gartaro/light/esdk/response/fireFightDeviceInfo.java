/*
 * Has no fields, so Gson mapping into it discards every JSON value.
 */
package cn.gartaro.light.esdk.response;

public class fireFightDeviceInfo {
}
