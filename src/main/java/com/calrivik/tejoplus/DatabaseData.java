package com.calrivik.tejoplus;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DatabaseData {

    private static final String TAG = TejoPlusApplication.class.getSimpleName() + "/" + DatabaseData.class.getSimpleName();

    private DbHelper dbHelper;
    private SQLiteDatabase database;

    public static final String TRIP_TABLE = "trip";
    public static final String TRIP_COL_ID = "_id";
    public static final String TRIP_COL_NAME = "name";
    public static final String TRIP_COL_VALIDITY = "validSince";

    public static final String WEEKDAY_TABLE = "weekday";
    public static final String WEEKDAY_COL_ID = "_id";
    public static final String WEEKDAY_COL_NAME = "name";

    public static final String TIME_TABLE = "time";
    public static final String TIME_COL_ID = "_id";
    public static final String TIME_COL_TRIP_REF_ID = "tripRefId";
    public static final String TIME_COL_WEEKDAY_REF_ID = "weekdayRefId";
    public static final String TIME_COL_TIME = "time";
    public static final String TIME_COL_NOTES = "notes";
    public static final String TIME_COL_DURATION = "duration";

    public static final String NEWS_TABLE = "news";
    public static final String NEWS_COL_ID = "_id";
    public static final String NEWS_COL_DATE = "date";
    public static final String NEWS_COL_TITLE = "title";
    public static final String NEWS_COL_URL = "url";
    public static final String NEWS_COL_TEXT = "text";

    public static final String USEFULINFO_TABLE = "usefulinfo";
    public static final String USEFULINFO_COL_ID = "_id";
    public static final String USEFULINFO_COL_DATE = "date";
    public static final String USEFULINFO_COL_TITLE = "title";
    public static final String USEFULINFO_COL_URL = "url";
    public static final String USEFULINFO_COL_TEXT = "text";

    public static final String TERMINALS_TABLE = "terminals";
    public static final String TERMINALS_COL_ID = "_id";
    public static final String TERMINALS_COL_TERMINAL_ID = "terminal_id";
    public static final String TERMINALS_COL_TIME = "depart_time";
    public static final String TERMINALS_COL_FROM = "from_terminal";
    public static final String TERMINALS_COL_TO = "to_terminal";
    public static final String TERMINALS_COL_STATUS = "status";
    public static final String TERMINALS_COL_ROOM = "room";


    private static final String TRIP_TABLE_SCHEMA =
        "CREATE TABLE " + TRIP_TABLE + " (" +
            TRIP_COL_ID + " INTEGER PRIMARY KEY, " +
            TRIP_COL_NAME + " TEXT, " +
            TRIP_COL_VALIDITY + " DATE);";

    private static final String WEEKDAY_TABLE_SCHEMA =
        "CREATE TABLE " + WEEKDAY_TABLE + " (" +
            WEEKDAY_COL_ID + " INTEGER PRIMARY KEY, " +
            WEEKDAY_COL_NAME + " TEXT);";

    private static final String TIME_TABLE_SCHEMA =
        "CREATE TABLE " + TIME_TABLE + " (" +
            TIME_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            TIME_COL_TRIP_REF_ID + " INTEGER, " +
            TIME_COL_WEEKDAY_REF_ID + " INTEGER, " +
            TIME_COL_TIME + " TEXT, " +
            TIME_COL_NOTES + " TEXT, " +
            TIME_COL_DURATION + " TEXT, " +
            "FOREIGN KEY(" + TIME_COL_TRIP_REF_ID + ") REFERENCES " + TRIP_TABLE + "(" + TRIP_COL_ID +"), " +
            "FOREIGN KEY(" + TIME_COL_WEEKDAY_REF_ID + ") REFERENCES " + WEEKDAY_TABLE + "(" + WEEKDAY_COL_ID +"), " +
            "UNIQUE (" + TIME_COL_TRIP_REF_ID + ", " + TIME_COL_WEEKDAY_REF_ID + ", " + TIME_COL_TIME + ")" +");";

    private static final String NEWS_TABLE_SCHEMA =
        "CREATE TABLE " + NEWS_TABLE + " (" +
            NEWS_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NEWS_COL_DATE + " DATE, " +
            NEWS_COL_TITLE + " TEXT, " +
            NEWS_COL_URL + " TEXT, " +
            NEWS_COL_TEXT + " TEXT);";

    private static final String USEFULINFO_TABLE_SCHEMA =
            "CREATE TABLE " + USEFULINFO_TABLE + " (" +
                    USEFULINFO_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    USEFULINFO_COL_DATE + " DATE, " +
                    USEFULINFO_COL_TITLE + " TEXT, " +
                    USEFULINFO_COL_URL + " TEXT, " +
                    USEFULINFO_COL_TEXT + " TEXT);";

    private static final String TERMINALS_TABLE_SCHEMA =
            "CREATE TABLE " + TERMINALS_TABLE + " (" +
                    TERMINALS_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TERMINALS_COL_TERMINAL_ID + " TEXT, " +
                    TERMINALS_COL_TIME + " TEXT, " +
                    TERMINALS_COL_FROM + " TEXT, " +
                    TERMINALS_COL_TO + " TEXT, " +
                    TERMINALS_COL_STATUS + " TEXT, " +
                    TERMINALS_COL_ROOM + " TEXT);";

    private class DbHelper extends SQLiteOpenHelper {

        /**
         * Raising this runs onUpgrade on existing installs, so it must move together with a new
         * branch there.
         */
        public static final int DB_VERSION = 7;
        public static final String DB_NAME = "timetable.db";

        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TRIP_TABLE_SCHEMA);
            db.execSQL(WEEKDAY_TABLE_SCHEMA);
            db.execSQL(TIME_TABLE_SCHEMA);
            db.execSQL(NEWS_TABLE_SCHEMA);
            db.execSQL(USEFULINFO_TABLE_SCHEMA);
            db.execSQL(TERMINALS_TABLE_SCHEMA);

            // Trip ids are not contiguous (1, 2, then 11 to 20). getPredefinedTripDuration
            // switches on them and terminalsStatusGet splits these names on " > ", so every name
            // needs that separator. Names are spliced into the SQL between single quotes, so they
            // cannot contain an apostrophe.
            Map<Integer, String> tripMap = new HashMap<>();
            tripMap.put(1, "Cacilhas > Cais do Sodré");
            tripMap.put(2, "Cais do Sodré > Cacilhas");
            tripMap.put(11, "Seixal > Cais do Sodré");
            tripMap.put(12, "Cais do Sodré > Seixal");
            tripMap.put(13, "Montijo > Cais do Sodré");
            tripMap.put(14, "Cais do Sodré > Montijo");
            tripMap.put(15, "Trafaria > Belém (Passagem em Porto Brandão)");
            tripMap.put(16, "Porto Brandão > Belém");
            tripMap.put(17, "Belém > Trafaria (Passagem em Porto Brandão)");
            tripMap.put(18, "Porto Brandão > Trafaria");
            tripMap.put(19, "Barreiro > Terreiro do Paço");
            tripMap.put(20, "Terreiro do Paço > Barreiro");

            for (Map.Entry<Integer, String> entry : tripMap.entrySet())  {
                db.execSQL("INSERT INTO " + TRIP_TABLE + " (" + TRIP_COL_ID + "," + TRIP_COL_NAME
                    + ") values (" + entry.getKey() + ", '" + entry.getValue() + "');");
            }

            db.execSQL("INSERT INTO " + WEEKDAY_TABLE + " (" + WEEKDAY_COL_ID + "," + WEEKDAY_COL_NAME
                    + ") values (1, 'Dias Úteis');");
            db.execSQL("INSERT INTO " + WEEKDAY_TABLE + " (" + WEEKDAY_COL_ID + "," + WEEKDAY_COL_NAME
                    + ") values (2, 'Sábados');");
            db.execSQL("INSERT INTO " + WEEKDAY_TABLE + " (" + WEEKDAY_COL_ID + "," + WEEKDAY_COL_NAME
                    + ") values (3, 'Domingos e Feriados');");
            db.execSQL("INSERT INTO " + WEEKDAY_TABLE + " (" + WEEKDAY_COL_ID + "," + WEEKDAY_COL_NAME
                    + ") values (4, 'Sábados, Domingos e Feriados');");

            MyLog.send(TAG, "onCreate'd database");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step is guarded only by oldVersion, so an install several versions behind runs
            // every step in order. A schema change needs both the CREATE string for fresh installs
            // and a step here. The terminals table has no step; cleanExistingTerminalsStatus
            // creates it.
            if (oldVersion < 6) {
                db.execSQL(USEFULINFO_TABLE_SCHEMA);
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + TIME_TABLE + " ADD " + TIME_COL_DURATION + " TEXT");
            }
        }
    }

    public DatabaseData(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Cursor getTrip(int tripId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(DatabaseData.TRIP_TABLE, null, DatabaseData.TRIP_COL_ID + " = " + tripId, null, null, null, null);
    }

    public Cursor getTrips() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(DatabaseData.TRIP_TABLE, null, null, null, null, null, DatabaseData.TRIP_COL_ID);
    }

    @SuppressLint("NewApi")
    public void insertTrip(int id, String tripName, String validity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TRIP_COL_ID, id);
        values.put(TRIP_COL_NAME, tripName);
        values.put(TRIP_COL_VALIDITY, validity);
        // insertWithOnConflict exists from API level 8. With REPLACE, an existing row with the
        // same id is overwritten. The older path throws on a duplicate id instead.
        if (TejoPlusApplication.apiLevel >= Build.VERSION_CODES.FROYO) {
            db.insertWithOnConflict(TRIP_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.insertOrThrow(TRIP_TABLE, null, values);
        }
    }

    public void updateTripValidSinceDate(int id, String validity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TRIP_COL_VALIDITY, validity);
        db.update(TRIP_TABLE, values, TRIP_COL_ID + " = " + id, null);
    }

    public int getWeekdayId(String day) {
        // SQLite's NOCASE folds only ASCII letters, so "ú" would not match the seeded "Ú". This
        // input is rewritten by hand before the query.
        if (day.equals("Dias úteis"))
            day = day.replace("ú","Ú");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(DatabaseData.WEEKDAY_TABLE, null, DatabaseData.WEEKDAY_COL_NAME + " = ? COLLATE NOCASE", new String[] {day}, null, null, null);
        int dayId = -1;
        // -1 means no row or more than one row matched the name.
        if (c.getCount() == 1) {
            c.moveToNext();
            String id = c.getString(c.getColumnIndex(DatabaseData.WEEKDAY_COL_ID));
            if (id != null && !id.equals(""))
                dayId = Integer.valueOf(id);
        }
        c.close();
        return dayId;
    }

    public Cursor getDaysOfTheWeekForTrip(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + DatabaseData.WEEKDAY_TABLE + " WHERE " + DatabaseData.WEEKDAY_COL_ID
                        + " IN (SELECT DISTINCT " + DatabaseData.TIME_COL_WEEKDAY_REF_ID + " FROM "
                        + DatabaseData.TIME_TABLE + " WHERE " + DatabaseData.TIME_COL_TRIP_REF_ID + " = ?)",
                new String[] {Integer.toString(id)});
    }

    @SuppressLint("NewApi")
    public int insertWeekday(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(WEEKDAY_COL_NAME, name);
        if (TejoPlusApplication.apiLevel >= Build.VERSION_CODES.FROYO)
            return (int) db.insertWithOnConflict(WEEKDAY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        else
            return (int) db.insertOrThrow(WEEKDAY_TABLE, null, values);
    }

    /**
     * No ORDER BY is given. getTimes reads the first and last rows as the first and last
     * departures, so the row order matters to it.
     */
    public Cursor getTimesGivenDay(int trip, int day) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query(DatabaseData.TIME_TABLE, new String[] {DatabaseData.TIME_COL_WEEKDAY_REF_ID, DatabaseData.TIME_COL_TIME, DatabaseData.TIME_COL_NOTES, DatabaseData.TIME_COL_DURATION},
                "(" + DatabaseData.TIME_COL_TRIP_REF_ID + " = " + trip + ") AND (" + DatabaseData.TIME_COL_WEEKDAY_REF_ID + " = " + day + ")",
                null, null, null, null);
    }

    public Cursor getTimes(int trip, int pad) {
        Cursor c;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, pad);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentTime = sdf.format(calendar.getTime());
        // Calendar numbers days 1 = Sunday to 7 = Saturday. A holiday is forced to 1, so it is
        // treated as a Sunday here and in the increment and decrement helpers. pad shifts the date
        // by whole days before the weekday and current time are read.
        int weekday = CalendarUtils.isHoliday(calendar) ? 1 : calendar.get(Calendar.DAY_OF_WEEK);

        MyLog.send(TAG, "getTimes - weekday: " + weekday + " / pad: " + pad);

        // Weekday ids come from the rows seeded in onCreate: 1 weekdays, 2 Saturdays, 3 Sundays
        // and holidays, 4 Saturdays, Sundays and holidays. currentDayToCheck records which of
        // these the cursor holds, so the neighbouring day can be picked consistently.
        int currentDayToCheck = 0;      // Determines day of the week adjusting for holidays
        if (weekday >= 2 && weekday <= 6) { // weekday
            c = getTimesGivenDay(trip, 1);
            currentDayToCheck = 1;
        } else if(weekday == 7) { // Saturday
            c = getTimesGivenDay(trip, 2);
            if (c.getCount() == 0) { // if there are no Saturday times, then look for Holiday times
                c.close();
                c = getTimesGivenDay(trip, 4);
                currentDayToCheck = 4;
            } else {
                currentDayToCheck = 2;
            }
        } else if (weekday == 1) { // holiday or Sunday
            c = getTimesGivenDay(trip, 3);
            if (c.getCount() == 0) { // if there are no Sunday times, then look for Holiday times
                c.close();
                c = getTimesGivenDay(trip, 4);
                currentDayToCheck = 4;
            } else {
                currentDayToCheck = 3;
            }
        } else {
            return null;
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            c.moveToFirst();
            String firstTime = c.getString(c.getColumnIndexOrThrow(DatabaseData.TIME_COL_TIME));
            c.moveToLast();
            String lastTime = c.getString(c.getColumnIndexOrThrow(DatabaseData.TIME_COL_TIME));
            // Times are compared as "HH:mm" strings, which sorts correctly only because both sides
            // are zero-padded: "09:30" < "23:15". Stored times must keep that format for these
            // checks to hold.
            if (currentTime.compareTo(lastTime) < 0) {      // current time is smaller than last time
                // Before 04:00 the day's list is kept unless it opens with after-midnight times.
                // At 01:00 with a first time of "06:00" today's list is returned. With a first
                // time of "00:30" the previous day's list is used instead.
                if (currentTime.compareTo("04:00") >= 0) {  // current time is greater than 4:00
                    return c;
                } else if (firstTime.compareTo("04:00") >= 0) { // but shared schedule is "valid" until 4:00
                    return c;
                } else {
                    c.close();
                    return getTimesGivenDay(trip, this.decrementWeekday(weekday, currentDayToCheck, trip));
                }
            } else {
                // The last departure has passed. A list starting at or after 04:00 gives way to
                // the next day's list, so at 23:50 with "06:00".."23:30" the next day's times are
                // returned. A list that starts after midnight is kept.
                if (firstTime.compareTo("04:00") >= 0) {
                    c.close();
                    return getTimesGivenDay(trip, this.incrementWeekday(weekday, currentDayToCheck, trip));
                } else {
                    return c;
                }
            }
        }
    }

    /**
     * Returns the weekday id for the day after weekday. From Saturday's own list (2) Sunday maps
     * to 3, otherwise to 4. The day before a Saturday prefers 2 and falls back to 4 only if the
     * trip has rows there. A result of 0 matches no rows and yields an empty cursor.
     */
    private int incrementWeekday(int weekday, int currentDayToCheck, int trip) {
        int newDay = (weekday == 7) ? 1 : weekday + 1;

        if (newDay == 1) {
            if (currentDayToCheck == 2)
                return 3;
            else
                return 4;
        } else if (newDay >= 2 && newDay <= 6) {
            return 1;
        } else if (newDay == 7) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM " + TIME_TABLE
                            + " WHERE (" + TIME_COL_TRIP_REF_ID + " = " + trip + " AND " + TIME_COL_WEEKDAY_REF_ID + " = 2) LIMIT 1",
                    null);
            boolean result = false;
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
            if (result)
                return 2;

            c = db.rawQuery("SELECT * FROM " + TIME_TABLE
                            + " WHERE (" + TIME_COL_TRIP_REF_ID + " = " + trip + " AND " + TIME_COL_WEEKDAY_REF_ID + " = 4) LIMIT 1",
                    null);
            result = false;
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
            if (result)
                return 4;
        }
        return 0;
    }

    /**
     * Returns the weekday id for the day before weekday. Sunday prefers 3, then 4. If the trip has
     * neither, the result is 0. A Saturday reached from a Sunday list (3) maps to 2, otherwise to
     * 4.
     */
    private int decrementWeekday(int weekday, int currentDayToCheck, int trip) {
        int newDay = (weekday == 1) ? 7 : weekday - 1;

        if (newDay == 1) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM " + TIME_TABLE
                            + " WHERE (" + TIME_COL_TRIP_REF_ID + " = " + trip + " AND " + TIME_COL_WEEKDAY_REF_ID + " = 3) LIMIT 1",
                    null);
            boolean result = false;
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
            if (result)
                return 3;

            c = db.rawQuery("SELECT * FROM " + TIME_TABLE
                            + " WHERE (" + TIME_COL_TRIP_REF_ID + " = " + trip + " AND " + TIME_COL_WEEKDAY_REF_ID + " = 4) LIMIT 1",
                    null);
            result = false;
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
            if (result)
                return 4;

            currentDayToCheck = 4;
        }

        if (newDay >= 2 && newDay <= 6) {
            return 1;
        } else if (newDay == 7) {
            if (currentDayToCheck == 3)
                return 2;
            else
                return 4;
        }
        return 0;
    }

    /**
     * Removes every weekday's times for the trip, unlike insertTimes, which clears one weekday.
     */
    public void resetTripTimes(int trip) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SQLiteStatement del = db.compileStatement("DELETE FROM " + TIME_TABLE + " WHERE (" + TIME_COL_TRIP_REF_ID + " = ?)");

        del.bindLong(1, trip);
        del.execute();
    }

    public void insertTimes(int trip, int weekday, String[] times) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Existing rows for this trip and weekday are removed first, so calling again replaces
        // that day's list instead of adding to it. The delete is inside the transaction, so a
        // failed insert leaves the old list in place.
        db.beginTransaction();
        try {
            SQLiteStatement del = db.compileStatement("DELETE FROM " + TIME_TABLE + " WHERE (" + TIME_COL_TRIP_REF_ID + " = ? AND " + TIME_COL_WEEKDAY_REF_ID + " = ?)");

            del.bindLong(1, trip);
            del.bindLong(2, weekday);
            del.execute();

            SQLiteStatement insert = db.compileStatement("INSERT INTO " + TIME_TABLE + " (" + TIME_COL_TRIP_REF_ID + ", " + TIME_COL_WEEKDAY_REF_ID + ", " + TIME_COL_TIME + ", " + TIME_COL_NOTES + ", " + TIME_COL_DURATION + ") VALUES (?, ?, ?, ?, ?)");
            for (String time : times) {
                insert.clearBindings();
                insert.bindLong(1, trip);
                insert.bindLong(2, weekday);
                // time can come in several formats: XX:XX-AB; all the way up to XX:XX
                if (time.contains("-")) {
                    try {
                        String parts[] = time.split("-");
                        if (parts.length == 2) {
                            insert.bindString(3, parts[0]);
                            insert.bindString(4, parts[1]);
                            insert.bindString(5, getPredefinedTripDuration(trip, parts[1]));
                        } else {
                            // "07:00-", for example: the time without a note
                            insert.bindString(3, parts[0]);
                            insert.bindString(5, getPredefinedTripDuration(trip, null));
                        }
                    } catch (NullPointerException ignored) {}
                } else {
                    // time flagged with '*'
                    if (time.contains("*")) {
                        // A '*' suffix becomes a note: "07:15*" is stored as time "07:15" with notes
                        // "*".
                        insert.bindString(3, time.replace("*", ""));
                        insert.bindString(4, "*");
                        insert.bindString(5, getPredefinedTripDuration(trip, null));
                    } else {
                        insert.bindString(3, time);
                        insert.bindNull(4);
                        insert.bindString(5, getPredefinedTripDuration(trip, null));
                    }
                }
                // The table's UNIQUE (trip, weekday, time) constraint means each time may appear only
                // once per trip and weekday; a time listed twice is stored once.
                try {
                    insert.execute();
                } catch (SQLiteConstraintException e) {
                    MyLog.send(TAG, "insertTimes: " + time + " is already stored for trip " + trip);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Provides trip duration for the trip provided.
     *
     * @param trip trip ID.
     * @param notes notes.
     * @return a trip duration in minutes.
     */
    private String getPredefinedTripDuration(int trip, String notes) {

        switch (trip) {
            case 1:
            case 2:
                if ((notes != null) && notes.equalsIgnoreCase("F")) {
                    return "13";
                } else {
                    return "10";
                }

            case 11:
            case 12:
                return "15";

            case 13:
            case 14:
            case 19:
            case 20:
                return "20";

            case 15:
                return "18";

            case 16:
            case 18:
                return "10";

            case 17:
                return "18";

            default:
                return "0";
        }
    }

    public Cursor getNews() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            return db.query(NEWS_TABLE, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor getUsefulInfo() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            return db.query(USEFULINFO_TABLE, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("NewApi")
    public void insertNews(String date, String title, String url, String text, boolean deleteTable) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The table is created if absent. With deleteTable set it is dropped and recreated, so
        // passing true on the first item of a batch discards the previous contents.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master where name = '" + NEWS_TABLE + "'", null);
        if (cursor.getCount() > 0) {
            if (deleteTable) {
                db.execSQL("DROP TABLE " + NEWS_TABLE);
                db.execSQL(NEWS_TABLE_SCHEMA);
            }
        } else {
            db.execSQL(NEWS_TABLE_SCHEMA);
        }

        ContentValues values = new ContentValues();
        values.put(NEWS_COL_DATE, date);
        values.put(NEWS_COL_TITLE, title);
        values.put(NEWS_COL_URL, url);
        values.put(NEWS_COL_TEXT, text);
        if (TejoPlusApplication.apiLevel >= Build.VERSION_CODES.FROYO) {
            db.insertWithOnConflict(NEWS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.insertOrThrow(NEWS_TABLE, null, values);
        }
        cursor.close();
    }

    @SuppressLint("NewApi")
    public void insertUsefulInfo(String date, String title, String url, String text, boolean deleteTable) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The table is created if absent. With deleteTable set it is dropped and recreated, so
        // passing true on the first item of a batch discards the previous contents.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master where name = '" + USEFULINFO_TABLE + "'", null);
        if (cursor.getCount() > 0) {
            if (deleteTable) {
                db.execSQL("DROP TABLE " + USEFULINFO_TABLE);
                db.execSQL(USEFULINFO_TABLE_SCHEMA);
            }
        } else {
            db.execSQL(USEFULINFO_TABLE_SCHEMA);
        }

        ContentValues values = new ContentValues();
        values.put(USEFULINFO_COL_DATE, date);
        values.put(USEFULINFO_COL_TITLE, title);
        values.put(USEFULINFO_COL_URL, url);
        values.put(USEFULINFO_COL_TEXT, text);
        if (TejoPlusApplication.apiLevel >= Build.VERSION_CODES.FROYO) {
            db.insertWithOnConflict(USEFULINFO_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.insertOrThrow(USEFULINFO_TABLE, null, values);
        }
        cursor.close();
    }

    public void insertTerminalsStatus(String terminalId,
                                      String time,
                                      String from,
                                      String to,
                                      String status,
                                      String room) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // terminal data
        ContentValues values = new ContentValues();
        values.put(TERMINALS_COL_TERMINAL_ID, terminalId);
        values.put(TERMINALS_COL_TIME, time);
        values.put(TERMINALS_COL_FROM, from);
        values.put(TERMINALS_COL_TO, to);
        values.put(TERMINALS_COL_STATUS, status);
        values.put(TERMINALS_COL_ROOM, room);
        db.insertWithOnConflict(TERMINALS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        MyLog.send(TAG, "Saved terminal status for " + terminalId);
    }

    public void delete() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Time rows go first because they reference weekday and trip rows.
        db.delete(TIME_TABLE, null, null);
        db.delete(WEEKDAY_TABLE, null, null);
        db.delete(TRIP_TABLE, null, null);
        db.delete(NEWS_TABLE, null, null);
        db.delete(USEFULINFO_TABLE, null, null);
        db.delete(TERMINALS_TABLE, null, null);
    }

    public void deleteTimetables() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Dropping and recreating also resets the AUTOINCREMENT counter's table. The trips'
        // validity dates are cleared along with their times.
        db.execSQL("DROP TABLE " + TIME_TABLE);
        db.execSQL(TIME_TABLE_SCHEMA);
        db.execSQL("UPDATE " + TRIP_TABLE + " SET " + TRIP_COL_VALIDITY + " = null");
    }

    public void debugTerminalsStatus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c  = db.rawQuery("SELECT * FROM " + TERMINALS_TABLE, null);
        MyLog.send(TAG, "debugTerminalsStatus");
        while (c.moveToNext()) {
            MyLog.send(TAG,
                    c.getString(0) + " : " +    // id
                    c.getString(1) + " : " +    // terminal id
                    c.getString(2) + " : " +    // time
                    c.getString(3) + " : " +    // from
                    c.getString(4) + " : " +    // to
                    c.getString(5) + " : " +    // status
                    c.getString(6));            // room
        }
        c.close();
    }

    public void cleanExistingTerminalsStatus() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // DROP TABLE without IF EXISTS throws when the table is missing. That case is ignored
            // so the CREATE below always runs.
            db.execSQL("DROP TABLE " + TERMINALS_TABLE);
        } catch (SQLiteException ignored) { }

        db.execSQL(TERMINALS_TABLE_SCHEMA);
    }

    public String[] terminalsStatusGet(int trip, String time) {
        MyLog.send(TAG, "terminalsStatusGet from trip " + trip + " at " + time);
        String[] status = new String[] {"", ""};

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = getTrip(trip);
        if (c.moveToFirst()) {
            String name = c.getString(c.getColumnIndex(DatabaseData.TRIP_COL_NAME));
            MyLog.send(TAG, "terminalsStatusGet got trip " + name);
            String[] trip_names = name.split(" > ");
            String from = trip_names[0];
            String to = trip_names[1];

            // Names are upper-cased and the via-Porto Brandão destinations renamed so they match
            // the from and to values stored in the terminals table.
            from = from.toUpperCase();
            to = to.toUpperCase();
            switch (to) {
                case "TRAFARIA (PASSAGEM EM PORTO BRANDÃO)":
                    to = "P.BRANDÃO / TRAFARIA";
                    break;
                case "BELÉM (PASSAGEM EM PORTO BRANDÃO)":
                    to = "P.BRANDÃO / BELÉM";
                    break;
            }

            MyLog.send(TAG, "terminalsStatusGet got corrected names. from " + from + " to " + to);
            c.close();

            // depart_time must equal time exactly. Without a match, or without the trip, both
            // entries stay "".
            c = db.rawQuery("SELECT * FROM " + TERMINALS_TABLE
                            + " WHERE "
                            + TERMINALS_COL_FROM + "=? AND "
                            + TERMINALS_COL_TO + "=? AND "
                            + TERMINALS_COL_TIME + "=?",
                    new String[] {from, to, time});

            if (c.moveToFirst()) {
                status[0] = c.getString(c.getColumnIndex(TERMINALS_COL_STATUS));
                status[1] = c.getString(c.getColumnIndex(TERMINALS_COL_ROOM));
            }
        }
        // The trip's cursor, or the status query's that replaced it.
        c.close();

        return status;
    }
}
