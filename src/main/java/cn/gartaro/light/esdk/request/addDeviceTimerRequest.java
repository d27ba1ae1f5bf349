/*
 * Builds and parses the tab-separated timer spec: seven fields of second, minute, hour, day,
 * month, year and weekdays, where "*" marks an unused field. serialize writes either a one-shot
 * date and time or a weekly repeat over weekdays 0 to 6. deserialize splits the same layout back
 * into a timerDetailInfo. getLineUrl and getLightUrl build dest values, and main round-trips both
 * kinds of spec.
 */
package cn.gartaro.light.esdk.request;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

public class addDeviceTimerRequest {
    public String name;
    public String spec;
    public String act;
    public String dest;

    public static String getLineUrl(int value) {
        return "line://" + value;
    }

    public static String getLightUrl(int lightId) {
        return "light://" + lightId;
    }

    /**
     * For 08:30:05 with repeat and days {0,1,4}, the result is "5\t30\t8\t*\t*\t*\t0,1,4"; without
     * repeat, the day, month and year fields are filled in and weekdays is "*". days is only read
     * when repeat is true.
     */
    public static String serialize(boolean repeat, Date datetime, int[] days) {
        StringBuilder info = new StringBuilder();

        info.append(datetime.getSeconds()).append("\t");
        info.append(datetime.getMinutes()).append("\t");
        info.append(datetime.getHours()).append("\t");
        if (!repeat) {
            info.append(datetime.getDate()).append("\t");
            // Date months are zero-based and its years count from 1900. These two lines shift them
            // to calendar values, and deserialize shifts them back.
            info.append(datetime.getMonth() + 1).append("\t");
            info.append(datetime.getYear() + 1900).append("\t");
            info.append("*");
        } else {
            // A repeat spec needs 1 to 7 days, and the loop below also requires each value to be 0
            // to 6.
            if (days.length == 0) {
                throw new IllegalArgumentException("week repeat, but empty days.");
            } else if (days.length > 7) {
                throw new IllegalArgumentException("week repeat, days too large");
            }
            info.append("*").append("\t").append("*").append("\t").append("*").append("\t");
            String[] stringDays = new String[days.length];
            for (int i = 0; i != days.length; i++) {
                if (days[i] < 0 || days[i] > 6) {
                    throw new IllegalArgumentException("incorrect week day value");
                }
                stringDays[i] = String.valueOf(days[i]);
            }
            info.append(TextUtils.join(",", stringDays));
        }

        return info.toString();
    }

    /**
     * Splits a comma list such as "0,1,4" into {0,1,4}. A non-numeric entry throws
     * NumberFormatException, which deserialize does not wrap.
     */
    private static int[] parseDays(String weekdays) {
        String[] fields = weekdays.split(",");
        int[] ret = new int[fields.length];
        for (int i = 0; i != fields.length; i++) {
            ret[i] = Integer.parseInt(fields[i], 10);
        }
        return ret;
    }

    /**
     * Requires exactly seven tab-separated fields and trims each one before parsing. Non-numeric
     * time fields are rethrown as IllegalArgumentException.
     */
    public static timerDetailInfo deserialize(String spec) {
        String[] fields = spec.split("\t");
        if (fields.length != 7) {
            throw new IllegalArgumentException("fields length not match 7");
        }
        for (int i = 0; i != fields.length; i++) {
            fields[i] = fields[i].trim();
        }

        // The result's datetime starts as the current moment, so only the parsed fields overwrite
        // it. If neither branch below matches, the date part stays today's and repeat stays false.
        timerDetailInfo ret = new timerDetailInfo();
        ret.repeat = false;

        try {

            int second = Integer.parseInt(fields[0], 10);
            int minute = Integer.parseInt(fields[1], 10);
            int hour = Integer.parseInt(fields[2], 10);
            ret.datetime.setSeconds(second);
            ret.datetime.setMinutes(minute);
            ret.datetime.setHours(hour);

        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("wrong date arguments");
        }

        String dayField = fields[3];
        String monthField = fields[4];
        String yearField = fields[5];
        String weekdaysField = fields[6];
        // A weekly repeat needs day, month and year all set to "*" and a weekdays list; only the
        // count of days is checked here.
        if (dayField.equals("*") && monthField.equals("*") && yearField.equals("*")
                && !weekdaysField.equals("*")) {
            ret.days = parseDays(weekdaysField);
            if (ret.days.length == 0 || ret.days.length > 7) {
                throw new IllegalArgumentException("days empty or too bigger");
            }
            ret.repeat = true;
        } else if (weekdaysField.equals("*")) { // datetime
            ret.repeat = false;
            try {
                int date = Integer.parseInt(dayField, 10);
                int month = Integer.parseInt(monthField, 10);
                int year = Integer.parseInt(yearField, 10);

                // Setting day 1 first keeps setMonth from rolling over. If today is the 31st and
                // the target month has 30 days, setMonth alone would move into the next month
                // before setDate runs.
                ret.datetime.setDate(1);
                ret.datetime.setYear(year - 1900);
                ret.datetime.setMonth(month - 1);
                ret.datetime.setDate(date);

            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("wrong time arguments");
            }
        }

        return ret;
    }

    /**
     * Round-trips the current time as a weekly repeat on days 0, 1 and 4, then as a one-shot
     * timer, printing each spec and its parsed fields. For the one-shot case, days prints as null.
     */
    public static void main(String[] args) {
        String s1 = serialize(true, new Date(), new int[]{0, 1, 4});
        System.out.println(s1);
        timerDetailInfo info = deserialize(s1);
        System.out.println(info.repeat);
        System.out.println(info.datetime.toLocaleString());
        System.out.println(Arrays.toString(info.days));

        String s2 = serialize(false, new Date(), null);
        System.out.println(s2);
        timerDetailInfo info2 = deserialize(s2);
        System.out.println(info2.repeat);
        System.out.println(info2.datetime.toLocaleString());
        System.out.println(Arrays.toString(info2.days));
    }
}
