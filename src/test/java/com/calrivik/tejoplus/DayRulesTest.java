/*
 * Checks how the database picks a day-type list, with its fallbacks and around midnight, and also
 * stored times with their notes and durations, terminal status lookup, and the fixed holidays.
 * padTo and padToAHolidayOnAWeekday search forward from today for a day offset ("pad") that
 * getTimes takes, so the assertions hold on whatever date the tests run. dayType turns getTimes's
 * cursor into the weekdayRefId of its first row, or 0 when no list comes back.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class DayRulesTest extends AppTest {

    /** Days from today to the next such day of the week that is, like the days beside it, no holiday. */
    private static int padTo(int dayOfWeek) {
        // Has no upper bound; it returns the first pad whose day has the wanted weekday and whose
        // day, previous day and next day are all non-holidays. The neighbours are checked because
        // near midnight the list in use can be an adjacent day's.
        for (int pad = 0; ; pad++) {
            Calendar day = Calendar.getInstance();
            // Begins one day before the candidate (for pad 0, that is yesterday), then moves to
            // the day after, then back to the candidate itself.
            day.add(Calendar.DATE, pad - 1);
            boolean holidays = CalendarUtils.isHoliday(day);
            day.add(Calendar.DATE, 2);
            holidays |= CalendarUtils.isHoliday(day);
            day.add(Calendar.DATE, -1);
            if (day.get(Calendar.DAY_OF_WEEK) == dayOfWeek && !holidays && !CalendarUtils.isHoliday(day)) {
                return pad;
            }
        }
    }

    private static int padToAHolidayOnAWeekday() {
        for (int pad = 0; ; pad++) {
            Calendar day = Calendar.getInstance();
            // Only the candidate day is tested here, with no neighbour check, and it must be a
            // holiday falling Monday to Friday.
            day.add(Calendar.DATE, pad);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            if (CalendarUtils.isHoliday(day) && weekday >= Calendar.MONDAY && weekday <= Calendar.FRIDAY) {
                return pad;
            }
        }
    }

    /** The day type of the list getTimes gives, or 0 for none. */
    private int dayType(int trip, int pad) {
        Cursor c = app.databaseData.getTimes(trip, pad);
        // A null cursor means no list fits that day, which is reported as 0.
        if (c == null) {
            return 0;
        }
        // Only the first row is read; its weekdayRefId stands for the whole list.
        c.moveToFirst();
        int dayType = c.getInt(c.getColumnIndex("weekdayRefId"));
        c.close();
        return dayType;
    }

    @Test
    public void theDayTypeChoosesTheListWithItsFallbacks() {
        // Midday keeps these checks away from the after-midnight rules tested below.
        clockAt("12:00:30");
        // Montijo's trip 13 runs on days 1, 2 and 3; Seixal's trip 11 on 1 and 4.
        assertEquals(1, dayType(13, padTo(Calendar.WEDNESDAY)));
        assertEquals(2, dayType(13, padTo(Calendar.SATURDAY)));
        assertEquals(3, dayType(13, padTo(Calendar.SUNDAY)));
        // A holiday on a weekday takes day type 3, like a Sunday.
        assertEquals(3, dayType(13, padToAHolidayOnAWeekday()));
        assertEquals(4, dayType(11, padTo(Calendar.SATURDAY)));
        assertEquals(4, dayType(11, padTo(Calendar.SUNDAY)));

        // With only a day-1 list left for trip 13, Saturday has no list at all: the weekday list
        // is not a fallback for Saturday.
        app.databaseData.resetTripTimes(13);
        app.databaseData.insertTimes(13, 1, new String[] {"06:15"});
        assertEquals(0, dayType(13, padTo(Calendar.SATURDAY)));
    }

    @Test
    public void aroundMidnightTheServiceDaysListIsUsed() {
        // Each list ends at 23:00, and only day 1's list has a boat after midnight (00:30).
        app.databaseData.resetTripTimes(13);
        app.databaseData.insertTimes(13, 1, new String[] {"00:30", "06:00", "23:00"});
        app.databaseData.insertTimes(13, 2, new String[] {"07:00", "23:00"});
        app.databaseData.insertTimes(13, 3, new String[] {"08:00", "23:00"});

        clockAt("01:00:30");
        // Monday's list opens with its own night's boats, so Sunday night's list is still running.
        assertEquals(3, dayType(13, padTo(Calendar.MONDAY)));
        // At 01:00 on a Saturday, Saturday's own list (type 2) is the one used.
        assertEquals(2, dayType(13, padTo(Calendar.SATURDAY)));

        clockAt("23:30:30");
        // Saturday's last boat has left: Sunday's list is next.
        assertEquals(3, dayType(13, padTo(Calendar.SATURDAY)));
        // Friday's list still has its after-midnight boats.
        assertEquals(1, dayType(13, padTo(Calendar.FRIDAY)));
        // Seixal has no Saturday list: after Friday and Saturday comes the weekend one.
        assertEquals(4, dayType(11, padTo(Calendar.FRIDAY)));
        assertEquals(4, dayType(11, padTo(Calendar.SATURDAY)));
    }

    @Test
    public void timesAreStoredWithTheirNotesAndTheTripsDurations() {
        // A suffix after "-" or "*" is stored as the time's note; for example, "06:10-F" is stored
        // as 06:10 with note F and 13 minutes, while plain times on trip 1 get 10 minutes and on
        // trip 15 get 18.
        app.databaseData.insertTimes(1, 1, new String[] {"06:10-F", "06:40*", "07:10"});
        app.databaseData.insertTimes(15, 1, new String[] {"06:30"});
        List<String> rows = new ArrayList<>();
        for (int trip : new int[] {1, 15}) {
            Cursor c = app.databaseData.getTimesGivenDay(trip, 1);
            while (c.moveToNext()) {
                rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            }
            c.close();
        }
        assertEquals(List.of("06:10 F 13", "06:40 * 10", "07:10 null 10", "06:30 null 18"), rows);

        // A time listed twice is stored once, with the rest of the day's list.
        app.databaseData.insertTimes(1, 1, new String[] {"06:10", "06:10-F", "07:10"});
        Cursor c = app.databaseData.getTimesGivenDay(1, 1);
        // Two rows remain, 06:10 and 07:10: the new list replaced the old one, and the repeated
        // 06:10 was stored once.
        assertEquals(2, c.getCount());
        c.close();
        assertEquals(1, app.databaseData.getWeekdayId("Dias úteis"));
        assertEquals(4, app.databaseData.getWeekdayId("Sábados, Domingos e Feriados"));
        // A name that is not one of the day types gives -1.
        assertEquals(-1, app.databaseData.getWeekdayId("Feriados"));
    }

    @Test
    public void terminalStatusIsFoundUnderTheTripsTerminalNames() throws InterruptedException {
        // Waits for the start's fetch first, so none of its rows can land after the clean below.
        awaitStartFetch();
        app.databaseData.cleanExistingTerminalsStatus();
        app.databaseData.insertTerminalsStatus("9", "07:30", "TRAFARIA", "P.BRANDÃO / BELÉM", "Embarque", "");
        app.databaseData.insertTerminalsStatus("8", "07:45", "BELÉM", "P.BRANDÃO / TRAFARIA", "Previsto", "3");
        // Trip 15's status comes from terminal "9" and trip 17's from terminal "8", each matched
        // by departure time; a time with no status gives two empty strings.
        assertArrayEquals(new String[] {"Embarque", ""}, app.databaseData.terminalsStatusGet(15, "07:30"));
        assertArrayEquals(new String[] {"Previsto", "3"}, app.databaseData.terminalsStatusGet(17, "07:45"));
        assertArrayEquals(new String[] {"", ""}, app.databaseData.terminalsStatusGet(17, "07:30"));
    }

    @Test
    public void holidaysAreTheFixedDatesOfEveryYear() {
        // Month and day pairs; the month is 1-based here and turned into Calendar's 0-based month
        // below.
        int[][] holidays = {{1, 1}, {4, 25}, {5, 1}, {6, 10}, {6, 13}, {8, 15}, {10, 5}, {11, 1}, {12, 1}, {12, 8}, {12, 25}};
        for (int year : new int[] {2014, 2027}) {
            for (int[] day : holidays) {
                assertTrue(CalendarUtils.isHoliday(new GregorianCalendar(year, day[0] - 1, day[1])));
            }
        }
        assertFalse(CalendarUtils.isHoliday(new GregorianCalendar(2027, Calendar.DECEMBER, 24)));
        // A null day counts as no holiday.
        assertFalse(CalendarUtils.isHoliday(null));

        // System.out is swapped to capture what CalendarUtils.test prints, and the finally block
        // puts it back even when the call fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            CalendarUtils.test();
        } finally {
            System.setOut(out);
        }
        assertEquals("Date: 2011-1-1, holiday: true", printed.toString().trim());
    }
}
