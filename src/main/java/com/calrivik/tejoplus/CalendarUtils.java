/*
 * Checks calendar dates against a fixed list of month and day pairs, and offers a console routine
 * that runs the check on one parsed sample.
 */
package com.calrivik.tejoplus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils
{
    /**
     * Prints whether a sample date is a holiday
     */
    public static void test()
    {
        // A failed parse leaves myDate1 null, and that null is then passed to setTime.
        String DATE_FORMAT = "yyyy-MM-dd";
        String DATE1 = "2011-01-01";

        Calendar myCalendar = null;
        Date myDate1 = null;

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        try
        {
            myDate1 = sdf.parse(DATE1);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            myDate1 = null;
        }

        myCalendar = Calendar.getInstance();
        myCalendar.setTime(myDate1);

        // MONTH is zero-based, hence the +1; the parts are not zero-padded, so single-digit months
        // and days print as one digit.
        String date = myCalendar.get(Calendar.YEAR) + "-" + (myCalendar.get(Calendar.MONTH) + 1) + "-" + myCalendar.get(Calendar.DAY_OF_MONTH);
        System.out.println("Date: " +date+ ", holiday: " + isHoliday(myCalendar) );
    }


    /**
     * Returns whether a given date falls on one of the fixed-date holidays
     */
    public static boolean isHoliday(Calendar date)
    {
        // A null Calendar counts as not a holiday.
        if (date == null)
            return false;

        // Only month and day are compared, so each listed pair matches in every year. Example:
        // MONTH 11 and DAY_OF_MONTH 25 give iMonth 12 and iDay 25, which returns true.
        int iMonth = date.get(Calendar.MONTH) + 1;
        int iDay = date.get(Calendar.DAY_OF_MONTH);

        if (iDay == 1 && iMonth == 1) return true;
        if (iDay == 25 && iMonth == 4) return true;
        if (iDay == 1 && iMonth == 5) return true;
        if (iDay == 10 && iMonth == 6) return true;
        if (iDay == 13 && iMonth == 6) return true;
        if (iDay == 15 && iMonth == 8) return true;
        if (iDay == 5 && iMonth == 10) return true;
        if (iDay == 1 && iMonth == 11) return true;
        if (iDay == 1 && iMonth == 12) return true;
        if (iDay == 8 && iMonth == 12) return true;
        if (iDay == 25 && iMonth == 12) return true;

        return false;
    }

}
