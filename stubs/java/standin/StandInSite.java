/*
 * Stand-in for the ferry operator's web site (ttsl.pt and the older transtejo.pt pages), for runs and tests on this machine; not part of the app.
 *
 * One HTTP server (JDK com.sun.net.httpserver only) on the loopback address serves both page sets
 * under the real sites' paths, rendered from the data files in stubs/site (timetable.txt,
 * news.txt, info.txt, image.png), which are read again on every request:
 *   GET  /                                            home page with a fresh "partidasNonce"
 *   POST /wp-admin/admin-ajax.php                     coming departures of a terminal (JSON)
 *   GET  /feed/                                       news (RSS 2.0)
 *   GET  /category/alteracoes-de-servico-modo-navio/feed/   service changes (RSS 2.0)
 *   GET  /passageiros/horarios-de-ligacoes-fluviais/<page>/ timetable pages (hour/minute tables)
 *   GET  /pt/noticias/noticias_list.aspx, /pt/informacao_util/informacao_util_list.aspx (old lists)
 *   GET  /pt/horarios_tarifarios/horarios_detail.aspx?id=<trip>   old timetable pages
 *   GET  /wp-content/uploads/image.png                the placeholder image
 * Anything else is 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSite {
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String RSS = "application/rss+xml; charset=UTF-8";
    private static final String INFO_FEED = "/category/alteracoes-de-servico-modo-navio/feed/";
    private static final String TIMETABLES = "/passageiros/horarios-de-ligacoes-fluviais/";
    private static final String IMAGE = "/wp-content/uploads/image.png";
    /** Departures listed per trip in the terminal status, and how soon "Embarque" starts. */
    private static final int COMING = 6, BOARDING_MINUTES = 10;

    /** Terminal id (TerminalStatusFetcher) -> the trips departing from it. */
    private static final Map<String, int[]> TERMINALS = Map.of("2", new int[] {13}, "3", new int[] {11},
            "5", new int[] {2, 12, 14}, "6", new int[] {1}, "8", new int[] {17}, "9", new int[] {15},
            "10", new int[] {16, 18}, "15", new int[] {20}, "16", new int[] {19});
    /** Timetable page -> its trips with their captions (TimetablesUpdaterTask3.getTripIDFromName), in page order. */
    private static final Map<String, Map<Integer, String>> PAGES = new LinkedHashMap<>();
    static {
        addPage("ligacao-barreiro-terreiro-do-paco", 19, "Partidas Barreiro", 20, "Partidas Terreiro do Pa\u00e7o");
        addPage("ligacao-cacilhas-cais-do-sodre", 1, "Partidas Cacilhas", 2, "Partidas Cais do Sodr\u00e9");
        addPage("partidas-trafaria", 15, "Partidas Trafaria (F)", 16, "Passagem Porto Brand\u00e3o",
                17, "Partidas Bel\u00e9m (F)", 18, "Passagem Porto Brand\u00e3o");
        addPage("ligacao-montijo-cais-do-sodre", 13, "Partidas Montijo", 14, "Partidas Cais do Sodr\u00e9");
        addPage("ligacao-seixal-cais-do-sodre", 11, "Partidas Seixal", 12, "Partidas Cais do Sodr\u00e9");
    }
    /** Tab labels of the timetable pages (index = day type id). */
    private static final String[] TABS = {null, "Dias \u00fateis", "S\u00e1bados", "Domingos e Feriados",
            "S\u00e1bados - domingos - feriados"};
    private static final String[] WEEKDAYS = {null, "Segunda-feira", "Ter\u00e7a-feira", "Quarta-feira",
            "Quinta-feira", "Sexta-feira", "S\u00e1bado", "Domingo"};
    private static final String[] MONTHS = {null, "Janeiro", "Fevereiro", "Mar\u00e7o", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    /** Nonces handed out by GET /, oldest dropped past 1000 (WordPress nonces expire too). */
    private final Set<String> nonces = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>() {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 1000; }
            }));

    private record Reply(int code, String type, byte[] body) {
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private static void addPage(String name, Object... tripsAndCaptions) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (int i = 0; i < tripsAndCaptions.length; i += 2) m.put((Integer) tripsAndCaptions[i], (String) tripsAndCaptions[i + 1]);
        PAGES.put(name, m);
    }

    private StandInSite(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-site");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the site on 127.0.0.1:port (0 = any free port), reading its data from dataDir (the folder stubs/site). */
    public static StandInSite start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "timetable.txt").isFile()) throw new IOException("no timetable.txt in " + dataDir);
        StandInSite site = new StandInSite(port, dataDir);
        site.server.start();
        return site;
    }

    public int port() { return server.getAddress().getPort(); }

    /** "http://127.0.0.1:<port>/" */
    public String base() { return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs it alone: args [port, default 8080] [dataDir, default stubs/site]; prints the base; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/site");
        System.out.println(start(port, dir).base());
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, HTML, "<h1>500</h1>");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? base() : "http://" + host + "/";
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/wp-admin/admin-ajax.php")) {
            if (!method.equals("POST")) return new Reply(400, HTML, "0");
            try (InputStream in = ex.getRequestBody()) {
                return terminalStatus(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        if (!method.equals("GET")) return notFound();
        Matcher m;
        switch (path) {
            case "/": return new Reply(200, HTML, home(base));
            case "/feed/": return new Reply(200, RSS, feed(items("news.txt"), base, "Transtejo"));
            case INFO_FEED: return new Reply(200, RSS, feed(items("info.txt"), base,
                    "Altera\u00e7\u00f5es de servi\u00e7o modo navio \u2013 Transtejo"));
            case "/pt/noticias/noticias_list.aspx": return new Reply(200, HTML, oldList(items("news.txt"), "Not\u00edcias", "noticias_detail.aspx"));
            case "/pt/informacao_util/informacao_util_list.aspx":
                return new Reply(200, HTML, oldList(items("info.txt"), "Informa\u00e7\u00e3o \u00fatil", "informacao_util_detail.aspx"));
            case "/pt/horarios_tarifarios/horarios_detail.aspx": return oldTimetable(query.get("id"));
            case IMAGE: return new Reply(200, "image/png", Files.readAllBytes(new File(dataDir, "image.png").toPath()));
            default:
        }
        if ((m = Pattern.compile(Pattern.quote(TIMETABLES) + "([^/]+)/").matcher(path)).matches() && PAGES.containsKey(m.group(1)))
            return new Reply(200, HTML, timetablePage(m.group(1)));
        return notFound();
    }

    private static Reply notFound() {
        return new Reply(404, HTML, page("P\u00e1gina n\u00e3o encontrada", "<h1>404</h1><p>P\u00e1gina n\u00e3o encontrada.</p>"));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private List<Items.Item> items(String file) throws IOException { return Items.read(new File(dataDir, file)); }

    private Timetable timetable() throws IOException { return Timetable.read(new File(dataDir, "timetable.txt")); }

    // ----------------------------------------------------------------------------------- ttsl.pt

    private String home(String base) {
        byte[] b = new byte[5];
        random.nextBytes(b);
        String nonce = String.format("%010x", new java.math.BigInteger(1, b));
        nonces.add(nonce);
        String ajax = (base + "wp-admin/admin-ajax.php").replace("/", "\\/");
        return page("Transtejo Soflusa",
                "<script type=\"text/javascript\">\n/* <![CDATA[ */\nvar partidas = {\"ajaxurl\":\"" + ajax
                + "\",\"partidasNonce\":\"" + nonce + "\",\"loading\":\"A carregar\u2026\"};\n/* ]]> */\n</script>\n"
                + "<h1>Transtejo Soflusa</h1>");
    }

    /** admin-ajax.php?action=partidasAjax-submit: the next departures from a terminal, as WordPress's JSON. */
    private Reply terminalStatus(Map<String, String> form) throws IOException {
        if (!"partidasAjax-submit".equals(form.get("action")) || !nonces.contains(form.getOrDefault("partidasNonce", "")))
            return new Reply(403, HTML, "-1");
        String table = statusTable(timetable(), form.getOrDefault("terminal", ""), LocalDateTime.now());
        return new Reply(200, "application/json; charset=UTF-8", "{\"html\":" + json(table) + "}");
    }

    /** The status table of a terminal at the given time (LocalDateTime.now(): Robolectric fakes System.currentTimeMillis). */
    private static String statusTable(Timetable tt, String terminal, LocalDateTime now) {
        List<Timetable.Coming> coming = new ArrayList<>();
        for (int trip : TERMINALS.getOrDefault(terminal, new int[0]))
            coming.addAll(tt.coming(trip, now, COMING));
        coming.sort(Comparator.comparing(Timetable.Coming::at));
        StringBuilder t = new StringBuilder("<table class=\"partidas\"><thead><tr><th>Partida</th><th>Origem</th>"
                + "<th>Destino</th><th>Estado</th><th>Sala</th></tr></thead><tbody>");
        for (Timetable.Coming c : coming) {
            String[] ends = Timetable.TRIPS.get(c.trip()).split(" > ");
            String to = ends[1].toUpperCase(Locale.ROOT);
            if (to.equals("TRAFARIA (PASSAGEM EM PORTO BRAND\u00c3O)")) to = "P.BRAND\u00c3O / TRAFARIA";
            if (to.equals("BEL\u00c9M (PASSAGEM EM PORTO BRAND\u00c3O)")) to = "P.BRAND\u00c3O / BEL\u00c9M";
            String status = c.dep().suppressed() ? "Suprimida"
                    : c.at().isAfter(now.plusMinutes(BOARDING_MINUTES)) ? "Previsto" : "Embarque";
            t.append("<tr><td>").append(c.dep().hhmm()).append("</td><td>").append(esc(ends[0].toUpperCase(Locale.ROOT)))
                    .append("</td><td>").append(esc(to)).append("</td><td><span class=\"icon\"></span><span>").append(status)
                    .append("</span></td><td>").append(esc(tt.lounge(c.trip()))).append("</td></tr>");
        }
        return t.append("</tbody></table>").toString();
    }

    /** RSS 2.0 as WordPress writes it; the item's link and guid are {base}noticias/<slug>/, absent without a slug, and an empty body has no content:encoded. */
    private static String feed(List<Items.Item> items, String base, String title) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n"
                + "<channel>\n<title>" + esc(title) + "</title>\n<link>" + base + "</link>\n"
                + "<description>Transportes fluviais do Tejo</description>\n<language>pt-PT</language>\n");
        for (Items.Item it : items) {
            String link = base + "noticias/" + it.slug() + "/", html = it.html(base);
            if (it.trailer()) html += "\n<p>O post <a rel=\"nofollow\" href=\"" + link + "\">" + esc(it.title())
                    + "</a> aparece primeiro em <a rel=\"nofollow\" href=\"" + base + "\">Transtejo</a>.</p>";
            b.append("<item>\n<title>").append(esc(it.title())).append("</title>\n")
                    .append(it.slug() == null ? "" : "<link>" + link + "</link>\n")
                    .append("<pubDate>").append(RFC822.format(it.date().atTime(9, 0).atZone(ZoneOffset.UTC))).append("</pubDate>\n")
                    .append(it.slug() == null ? "" : "<guid isPermaLink=\"true\">" + link + "</guid>\n")
                    .append("<description>").append(cdata(it.plain(base))).append("</description>\n")
                    .append(html.isEmpty() ? "" : "<content:encoded>" + cdata(html) + "</content:encoded>\n").append("</item>\n");
        }
        return b.append("</channel>\n</rss>\n").toString();
    }

    /** One tab per day type the page's trips run; per trip an h3 caption and an hours/minutes table. */
    private String timetablePage(String name) throws IOException {
        Timetable tt = timetable();
        Map<Integer, String> trips = PAGES.get(name);
        List<Integer> types = new ArrayList<>();
        for (int trip : trips.keySet()) for (int dt : tt.dayTypes(trip)) if (!types.contains(dt)) types.add(dt);
        Collections.sort(types);
        StringBuilder b = new StringBuilder("<div class=\"the_content\">\n<div class=\"tab\">\n");
        for (int dt : types)
            b.append("<button class=\"tablinks\" onclick=\"openTab(event, 'dia").append(dt).append("')\">")
                    .append(TABS[dt]).append("</button>\n");
        b.append("</div>\n");
        for (int dt : types) {
            b.append("<div id=\"dia").append(dt).append("\" class=\"tabcontent\">\n");
            for (Map.Entry<Integer, String> e : trips.entrySet()) {
                List<Timetable.Departure> deps = tt.serviceOrder(e.getKey(), dt);
                if (deps.isEmpty()) continue;
                Map<Integer, List<String>> hours = new LinkedHashMap<>(); // service order: after-midnight hours last
                for (Timetable.Departure d : deps)
                    hours.computeIfAbsent(d.time().getHour(), h -> new ArrayList<>()).add(d.hhmm().substring(3));
                int rows = hours.values().stream().mapToInt(List::size).max().orElse(0);
                b.append("<h3>").append(esc(e.getValue())).append("</h3>\n<div class=\"table-responsive\"><table class=\"table\">\n<tr>");
                for (int h : hours.keySet()) b.append(String.format("<td>%02dh</td>", h));
                b.append("</tr>\n");
                for (int r = 0; r < rows; r++) {
                    b.append("<tr>");
                    for (List<String> mins : hours.values()) b.append("<td>").append(r < mins.size() ? mins.get(r) : "").append("</td>");
                    b.append("</tr>\n");
                }
                b.append("</table></div>\n");
            }
            b.append("</div>\n");
        }
        return page("Hor\u00e1rios de liga\u00e7\u00f5es fluviais", b.append("</div>").toString());
    }

    // --------------------------------------------------------------------------- www.transtejo.pt

    /** "Quinta-feira, 10 de Dezembro de 2026" */
    private static String longDate(LocalDate d) {
        return WEEKDAYS[d.getDayOfWeek().getValue()] + ", " + d.getDayOfMonth() + " de " + MONTHS[d.getMonthValue()] + " de " + d.getYear();
    }

    /** Old list page, read by string search: each item's parts on one line, the link without ">"; an item without a slug has no link. */
    private static String oldList(List<Items.Item> items, String title, String detail) {
        StringBuilder b = new StringBuilder("<div id=\"pageContentContainer\">\n<p><span class=\"pageTitle\">" + title + "</span></p>\n");
        for (int i = 0; i < items.size(); i++) {
            Items.Item it = items.get(i);
            b.append("<div class=\"contentsNoticiaContainer\"><p class=\"noticiaListDate\">").append(longDate(it.date()))
                    .append("</p><a class=\"noticiaListTitle\" ").append(it.slug() == null ? "" : "href=\"" + detail + "?id=" + (i + 1) + "\"").append(">")
                    .append(esc(it.title())).append("</a><p class=\"noticiaListDesc\">").append(it.plain("")).append("</p></div>\n");
        }
        return page(title, b.append("</div>\n<div id=\"supportContainer\"></div>").toString());
    }

    /** Old timetable page: the tasks cut it by string search, so the marked parts carry no extra whitespace. */
    private Reply oldTimetable(String id) throws IOException {
        Timetable tt = timetable();
        int trip = id != null && id.matches("\\d{1,3}") ? Integer.parseInt(id) : -1;
        if (!Timetable.TRIPS.containsKey(trip)) return notFound();
        if (tt.dayTypes(trip).isEmpty()) // a trip with no times: a page with no timetable
            return new Reply(200, HTML, page("Hor\u00e1rios", "<div id=\"pageContentContainer\">\n<p>Hor\u00e1rio indispon\u00edvel.</p>\n</div>"));
        LocalDate valid = tt.validSince;
        StringBuilder b = new StringBuilder("<div id=\"pageContentContainer\">\n<p><span class=\"pageTitle\">Hor\u00e1rios</span></p>"
                + "<p style=\"margin-top: 10px\"></p>Hor\u00e1rios em vigor a partir de " + valid.getDayOfMonth() + " de "
                + MONTHS[valid.getMonthValue()].toLowerCase(Locale.ROOT) + " de " + valid.getYear() + "<br />\n"
                + "<p class=\"horarioTitle\">" + Timetable.TRIPS.get(trip) + "</p>\n");
        for (int dt : tt.dayTypes(trip)) {
            b.append("<p class=\"horarioSubTitle\">").append(Timetable.DAY_TYPES[dt]).append("</p>\n<table class=\"horarioTable\">");
            List<Timetable.Departure> deps = tt.list(trip, dt); // as the app stores them: after-midnight ones first
            for (int i = 0; i < deps.size(); i++) {
                Timetable.Departure d = deps.get(i);
                b.append(i % 8 == 0 ? "<tr>" : "").append("<td>").append(d.hhmm()).append("</td>");
                if (d.note() != null) b.append("<td>").append(d.note()).append("</td>");
                if (i % 8 == 7 || i == deps.size() - 1) b.append("</tr>");
            }
            b.append("</table>\n");
        }
        return new Reply(200, HTML, page("Hor\u00e1rios", b.append("</div>\n<div id=\"supportContainer\"></div>").toString()));
    }

    // ---------------------------------------------------------------------------------- helpers

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"pt-PT\">\n<head>\n<meta charset=\"UTF-8\">\n<title>" + title
                + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String cdata(String s) { return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>"; }

    /** A JSON string as PHP's json_encode writes it: pure ASCII, "/" escaped. */
    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
