/*
 * Parsed timer spec. datetime starts as the current time, so deserialize overwrites only the
 * fields it parses.
 */
package cn.gartaro.light.esdk.request;

import java.util.Date;

public class timerDetailInfo {
    public boolean repeat;
    public Date datetime;
    public int[] days;

    {
        datetime = new Date();
    }
}
