/*
 * Line record with ID, name, boolean state and line number, marked Serializable.
 */
package cn.gartaro.light.esdk.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class lightLineInfo implements Serializable{
    @SerializedName("line_id")
    public int     lineID;
    public String  name;
    public boolean state;
    public int     line;

    public String  getDest(int lineId){
        return "line://"+lineId;
    }
}
