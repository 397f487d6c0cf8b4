/*
 * Static helpers that parse, shift and format date strings in the yyyy-MM-dd and yyyy-MM-dd
 * HH:mm:ss patterns in the device's default time zone. They also work out millisecond gaps,
 * weekdays and ages. Parse errors are printed and replaced by a fallback result: an empty string,
 * 0, true or the input itself, depending on the method.
 */
package com.wellelia.yyc_patient.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHandler {
    /**
     * 服务器时间到当前时区时间，例如：
     * 服务器时间2016-06-25T16:00:00.000Z ——> 2016-06-26 00:00:00
     * @param serviceDate 服务器时间
     * @param isDay 是否只返回日期
     * @return
     */
    public static String UTC2Local(String serviceDate, boolean isDay) {
        String dateStringParse = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The string becomes "2016-06-25 16:00:00." with a trailing dot. Parsing still
            // succeeds because parse needs only a readable prefix.
            String t = serviceDate.replace("T", " ").replace("000Z", "");
            // The UTC clock reading is parsed as if it were local time.
            Date dateOrg = sdf.parse(t);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateOrg);
            int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
            int dstOffset = cal.get(Calendar.DST_OFFSET);
            // Adding the zone and daylight offsets turns that reading into local time, for example
            // 16:00 plus 8 hours in a UTC+8 zone gives 00:00 the next day.
            cal.add(Calendar.MILLISECOND, (zoneOffset + dstOffset));
            Date date = cal.getTime();
            dateStringParse = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Keeps only the first 10 characters, yyyy-MM-dd. An empty result from a failed parse is
        // returned as is.
        if (!dateStringParse.equals("") && isDay) {
            dateStringParse = dateStringParse.substring(0, 10);
        }
        return dateStringParse;
    }

    /**
     * 日期格式化
     *
     * @param now 当前日期
     * @param flag 是否只返回日期
     * @return
     */
    public static String getString(Calendar now, boolean flag) {
        StringBuffer sb = new StringBuffer();
        sb.append(now.get(Calendar.YEAR));
        sb.append("-");
        // Calendar.MONTH counts from 0, so 1 is added to get the month number.
        sb.append(addZero((now.get(Calendar.MONTH) + 1) + ""));
        sb.append("-");
        sb.append(addZero(now.get(Calendar.DAY_OF_MONTH) + ""));
        if (flag) {
            return sb.toString();
        } else {
            sb.append(" ");
            sb.append(addZero(now.get(Calendar.HOUR_OF_DAY) + ""));
            sb.append(":");
            sb.append(addZero(now.get(Calendar.MINUTE) + ""));
            sb.append(":");
            sb.append(addZero(now.get(Calendar.SECOND) + ""));
            return sb.toString();
        }
    }

    /**
     * 单位数补零
     *
     * @param str 被补零的字符串
     * @return
     */
    public static String addZero(String str) {
        // Pads only one-character strings, so "7" becomes "07" and "12" or "" stay unchanged.
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 某一天是否在某一天之前
     * @param myString 需要验证的日期
     * @param format 日期格式
     * @return true代表在指定时间之前，false代表在指定时间之后
     */
    public static boolean isTimePast(String myString, String format) {
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        Date d;
        // A string that cannot be parsed counts as being in the past.
        boolean isPast = true;
        try {
            d = sdf.parse(myString);
            isPast = d.before(nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isPast;
    }

    /**
     * 获取当前日期 yyyy-MM-dd
     *
     * @return
     */
    public static String getNowDate() {
        Calendar cal = Calendar.getInstance();
        String date = cal.get(Calendar.YEAR) + "";
        date += "-";
        date += addZero((cal.get(Calendar.MONTH) + 1) + "");
        date += "-";
        date += addZero(cal.get(Calendar.DAY_OF_MONTH) + "");
        return date;
    }

    /**
     * 两个日期相差的毫秒数
     *
     * @param date_1
     * @param date_2
     * @return
     */
    public static long daysBetween(String date_1, String date_2) {
        long between_days = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(date_1));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(date_2));
            long time2 = cal.getTimeInMillis();
            // The result is in milliseconds, not days, for example "2016-10-18" to "2016-10-20"
            // gives 172800000. It is negative when date_2 is earlier.
            between_days = (time2 - time1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return between_days;
    }

    /**
     * 今天还是不是今天
     *
     * @param date
     * @return
     */
    public static boolean isToday(String date) {
        boolean isToday = false;
        // Strings shorter than 10 characters are never today. Longer ones are compared by their
        // yyyy-MM-dd prefix only.
        if (date.length() >= 10) {
            isToday = getNowDate().equals(date.substring(0, 10));
        }
        return isToday;
    }

    /**
     * 两位小数输出
     *
     * @param data
     * @return
     */
    public static String remain2digit(double data) {
        // Always prints exactly two decimals and at least one integer digit, for example 0.5 gives
        // "0.50".
        DecimalFormat df = new DecimalFormat("######0.00");
        return df.format(data);
    }

    /**
     * @param date    日期字符串格式"2016-10-18"
     * @param addDate 加几天
     * @return 整理后的新日期
     */
    public static String addCalendarDay(String date, long addDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date calDate = null;
        try {
            calDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        long time = calDate.getTime(); //得到指定日期的毫秒数
        // Adds addDate times 86,400,000 milliseconds, so "2016-10-18" plus 3 gives "2016-10-21". A
        // negative count moves backward.
        time += ((long) 24) * addDate * ((long) 60) * ((long) 60) * ((long) 1000);
                            //要加上的天数转换成毫秒数
        return dateFormat.format(new Date(time));
    }

    /**
     * 输出dataBefore日期与dateAfter相差的毫秒数（dataAfter-dateBefore）
     * @param dateBefore 在前的日期
     * @param dateAfter 在后的日期
     * @return
     */
    public static long timeBetween(String dateBefore, String dateAfter) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long betweenTime = 0;
        try {
            Date calDateBefore = sdf.parse(dateBefore);
            Date calDateAfter = sdf.parse(dateAfter);
            betweenTime = calDateAfter.getTime() - calDateBefore.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An earlier or equal dateAfter, or a parse failure, gives 0.
        if (betweenTime <= 0) betweenTime = 0;
        return betweenTime;
    }

    /**
     * 相差的毫秒数（date-now）
     * @param date
     * @return
     */
    public static long timeToNow(String date) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long betweenTime = 0;
        try {
            Date calDate1 = sdf1.parse(date);
            betweenTime = calDate1.getTime() - Calendar.getInstance().getTime().getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Takes the absolute value, so past and future dates both give a positive distance.
        if (betweenTime <= 0) betweenTime = -betweenTime;
        return betweenTime;
    }

    //获取日期是星期几
    public static String getWeekDay(String str) {
        String weekDays[] = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
        int w = -1;
        try {
            cal.setTime(dfDate.parse(str.substring(0, 10)));
            // DAY_OF_WEEK gives Sunday as 1, so subtracting 1 indexes weekDays with Sunday at 0.
            w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0) {
                w = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return weekDays[w];
    }

    //获取年龄
    public static int getUserAge(String birthday) {
        int iAge = 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // The parsed Date is discarded. The formatter's own calendar keeps the parsed fields,
            // and that calendar is read next.
            f.parse(birthday);
            Calendar c = f.getCalendar();
            Calendar now = Calendar.getInstance();
            iAge = now.get(Calendar.YEAR) - c.get(Calendar.YEAR);
            // One year is taken off if this year's birthday has not come yet. For example, someone
            // born 2000-06-25 is 15, not 16, on 2016-06-24.
            if (now.get(Calendar.MONTH) < c.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == c.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < c.get(Calendar.DAY_OF_MONTH))) {
                iAge--;
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        return iAge;
    }
}
