package cn.gartaro.light.esdk.request;

public class resetPasswordRequest {
    /**
     * The keys match the field names, as in userRegistRequest: phone, code and password.
     */
    public String phone;
    public String code;
    public String password;

    public resetPasswordRequest(String phone, String code, String password) {
        this.phone = phone;
        this.code = code;
        this.password = password;
    }
}
