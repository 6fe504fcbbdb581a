package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in site's news and service-change items (stubs/site/news.txt, info.txt; the format is
 * described at the top of those files). Part of StandInSite; not part of the app.
 */
final class Items {
    /** trailer: whether the feed ends the item with WordPress's "O post ... aparece primeiro em" paragraph. */
    record Item(String title, LocalDate date, String slug, boolean trailer, String body) {
        /** The body with {base} replaced by the site's base URL. */
        String html(String base) { return body.replace("{base}", base); }

        /** The body as one line of plain text (tags dropped, entities kept). */
        String plain(String base) { return html(base).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(); }
    }

    private Items() { }

    /** Reads the items, newest first. */
    static List<Item> read(File file) throws IOException {
        List<Item> items = new ArrayList<>();
        String title = null, date = null, slug = null;
        boolean trailer = false, inBody = false;
        StringBuilder body = new StringBuilder();
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        lines.add("===");
        for (String line : lines) {
            if (line.trim().equals("===")) {
                if (title != null || inBody) {
                    if (title == null || date == null)
                        throw new IOException(file + ": an item lacks title or date");
                    items.add(new Item(title, LocalDate.parse(date), slug, trailer, body.toString().trim()));
                }
                title = date = slug = null;
                trailer = inBody = false;
                body.setLength(0);
            } else if (inBody) {
                body.append(line).append('\n');
            } else if (line.startsWith("#")) {
                continue;
            } else if (line.trim().isEmpty()) {
                inBody = title != null;
            } else {
                int colon = line.indexOf(':');
                if (colon < 0) throw new IOException(file + ": not a 'key: value' line: " + line);
                String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                switch (key) {
                    case "title" -> title = value;
                    case "date" -> date = value;
                    case "slug" -> slug = value;
                    case "trailer" -> trailer = value.equals("yes");
                    default -> throw new IOException(file + ": unknown key " + key);
                }
            }
        }
        items.sort(Comparator.comparing(Item::date).reversed());
        return items;
    }
}
