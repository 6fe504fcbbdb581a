package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in site's timetable (stubs/site/timetable.txt) and the service-day rules it shares
 * with the app (DatabaseData.getTimes, CalendarUtils.isHoliday). Part of StandInSite; not part of
 * the app.
 */
final class Timetable {
    /** A service day starts at 04:00; earlier departures belong to the previous service day. */
    static final LocalTime DAY_START = LocalTime.of(4, 0);
    /** Day type names as the old pages print them (index = day type id). */
    static final String[] DAY_TYPES = {null, "Dias \u00fateis", "S\u00e1bados", "Domingos e Feriados",
            "S\u00e1bados, Domingos e Feriados"};
    /** Trip names exactly as DatabaseData.DbHelper.onCreate seeds them. */
    static final Map<Integer, String> TRIPS = new LinkedHashMap<>();
    static {
        TRIPS.put(1, "Cacilhas > Cais do Sodr\u00e9");
        TRIPS.put(2, "Cais do Sodr\u00e9 > Cacilhas");
        TRIPS.put(11, "Seixal > Cais do Sodr\u00e9");
        TRIPS.put(12, "Cais do Sodr\u00e9 > Seixal");
        TRIPS.put(13, "Montijo > Cais do Sodr\u00e9");
        TRIPS.put(14, "Cais do Sodr\u00e9 > Montijo");
        TRIPS.put(15, "Trafaria > Bel\u00e9m (Passagem em Porto Brand\u00e3o)");
        TRIPS.put(16, "Porto Brand\u00e3o > Bel\u00e9m");
        TRIPS.put(17, "Bel\u00e9m > Trafaria (Passagem em Porto Brand\u00e3o)");
        TRIPS.put(18, "Porto Brand\u00e3o > Trafaria");
        TRIPS.put(19, "Barreiro > Terreiro do Pa\u00e7o");
        TRIPS.put(20, "Terreiro do Pa\u00e7o > Barreiro");
    }

    record Departure(LocalTime time, String note, boolean suppressed) {
        String hhmm() { return String.format("%02d:%02d", time.getHour(), time.getMinute()); }
    }

    record Coming(int trip, LocalDateTime at, Departure dep) { }

    private static final Pattern LIST = Pattern.compile("(\\d+)\\s+([1-4]):(.*)");
    private static final Pattern TIME = Pattern.compile("(!?)(\\d\\d):(\\d\\d)(?:-(\\w+))?");

    /** trip -> day type -> departures in file order (after-midnight ones first). */
    private final Map<Integer, Map<Integer, List<Departure>>> lists = new TreeMap<>();
    private final Map<Integer, String> lounges = new HashMap<>();
    /** valid <yyyy-MM-dd>: the day the timetable came into force, which the old pages print. */
    LocalDate validSince;

    static Timetable read(File file) throws IOException {
        Timetable t = new Timetable();
        int n = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            if (w[0].equals("lounge") && w.length == 3) {
                t.lounges.put(Integer.parseInt(w[1]), w[2]);
                continue;
            }
            if (w[0].equals("valid") && w.length == 2) {
                t.validSince = LocalDate.parse(w[1]);
                continue;
            }
            Matcher m = LIST.matcher(line);
            if (!m.matches()) throw new IOException(file + ":" + n + ": bad line");
            List<Departure> deps = new ArrayList<>();
            for (String tok : m.group(3).trim().split("\\s+")) {
                Matcher tm = TIME.matcher(tok);
                if (!tm.matches()) throw new IOException(file + ":" + n + ": bad time " + tok);
                deps.add(new Departure(LocalTime.of(Integer.parseInt(tm.group(2)), Integer.parseInt(tm.group(3))),
                        tm.group(4), !tm.group(1).isEmpty()));
            }
            t.lists.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new TreeMap<>())
                    .put(Integer.parseInt(m.group(2)), deps);
        }
        return t;
    }

    /** The day types (ascending) the trip has a list for. */
    List<Integer> dayTypes(int trip) {
        return new ArrayList<>(lists.getOrDefault(trip, Map.of()).keySet());
    }

    String lounge(int trip) { return lounges.getOrDefault(trip, ""); }

    /** The trip's list for the day type in file order. */
    List<Departure> list(int trip, int dayType) {
        return lists.getOrDefault(trip, Map.of()).getOrDefault(dayType, List.of());
    }

    /** The trip's list for the day type in service order: 04:00 onwards, then the after-midnight ones. */
    List<Departure> serviceOrder(int trip, int dayType) {
        List<Departure> all = list(trip, dayType);
        List<Departure> out = new ArrayList<>();
        for (Departure d : all) if (!d.time().isBefore(DAY_START)) out.add(d);
        for (Departure d : all) if (d.time().isBefore(DAY_START)) out.add(d);
        return out;
    }

    /** CalendarUtils.isHoliday: fixed month/day pairs only. */
    static boolean isHoliday(LocalDate d) {
        int md = d.getMonthValue() * 100 + d.getDayOfMonth();
        for (int h : new int[] {101, 425, 501, 610, 613, 815, 1005, 1101, 1201, 1208, 1225})
            if (md == h) return true;
        return false;
    }

    /** 1 Monday-Friday, 2 Saturday (else 4), 3 Sunday or holiday (else 4), as the app picks lists. */
    int dayType(int trip, LocalDate date) {
        Map<Integer, List<Departure>> m = lists.getOrDefault(trip, Map.of());
        if (date.getDayOfWeek() == DayOfWeek.SUNDAY || isHoliday(date)) return m.containsKey(3) ? 3 : 4;
        if (date.getDayOfWeek() == DayOfWeek.SATURDAY) return m.containsKey(2) ? 2 : 4;
        return 1;
    }

    /** The next count departures of the trip strictly after now, across service days. */
    List<Coming> coming(int trip, LocalDateTime now, int count) {
        List<Coming> out = new ArrayList<>();
        LocalDate day = now.toLocalTime().isBefore(DAY_START) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
        for (int i = 0; i < 8 && out.size() < count; i++, day = day.plusDays(1)) {
            for (Departure d : serviceOrder(trip, dayType(trip, day))) {
                LocalDateTime at = LocalDateTime.of(d.time().isBefore(DAY_START) ? day.plusDays(1) : day, d.time());
                if (at.isAfter(now) && out.size() < count) out.add(new Coming(trip, at, d));
            }
        }
        return out;
    }
}
