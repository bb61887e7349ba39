package tw.com.valnevel.apps.ewhere.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 
 *         Helper class for converting between Date and UTC strings
 *         in the "yyyy-MM-dd HH:mm:ss.SSSZ" format.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class DateParser {

    /**
     * Z writes the offset as +0000 for UTC; parsing reads the offset from the text.
     */
    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    /** Transform Date to a UTC string in {@link #dateFormat}. */
    public static String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat(dateFormat);
        df.setTimeZone(utc);
        String output = df.format(date);
        return output;
    }

    /** Transform a string in {@link #dateFormat} to Date. */
    public static Date stringToDate(String dateAsString) {
        Date output = null;
        DateFormat df = null;
        try {
            df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(utc);
            // A null input throws NullPointerException here, which is caught, and the method
            // returns null.
            output = df.parse(dateAsString);
        } catch (ParseException | NullPointerException e) {
            // invalid or null input: return null
        }
        return output;
    }

}
