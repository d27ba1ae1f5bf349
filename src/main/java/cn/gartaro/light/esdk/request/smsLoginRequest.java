/*
 * Login body pairing a phone number with the code it received.
 */
package cn.gartaro.light.esdk.request;

public class smsLoginRequest {
    public String phone;
    public String code;
}
