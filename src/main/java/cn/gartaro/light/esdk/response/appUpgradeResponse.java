/*
 * Upgrade check result; downloadURL makes the reported file path absolute.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

public class appUpgradeResponse {
    public String  version;
    public boolean available;
    @SerializedName("file_url")
    public String  fileURL;

    public  String downloadURL(){
        // Values starting with "http" (including "https") pass through unchanged; fileURL must be
        // non-null, or this call throws NullPointerException.
        if(fileURL.startsWith("http")){
            return fileURL;
        }

        // relative paths are resolved against the portal base
        return "https://app.vendor.example/api/portal"+fileURL;
    }
}
