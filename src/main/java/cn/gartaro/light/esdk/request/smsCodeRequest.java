/*
 * Request body with only the phone number an SMS code is sent to.
 */
package cn.gartaro.light.esdk.request;

public class smsCodeRequest {
    public String phone;
}
