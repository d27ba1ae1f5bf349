/*
 * Energy history, in which each static nested entry pairs a float energy with a date string.
 */
package cn.gartaro.light.esdk.response;

public class socketElectricResponse {
    public  socketElectricInfo[]  history;
    public static class socketElectricInfo{
        public  float energy;
        public  String date;
    }
}
