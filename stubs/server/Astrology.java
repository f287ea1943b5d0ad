// Stand-in for the app's astrology backend (/astrology/profile, /astrology/daily, /astrology/feed on the own host) and the
// Places web service the Places stand-in asks (maps.googleapis.com), which can't be had here: sun sign, numerology,
// daily readings and the sign's XML feed are worked out from the request with data/astrology.json; places come from
// data/places.json.
package server;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

final class Astrology {
    private static final String[] DAILY = {"health", "emotional", "personal", "professional", "travel", "luck"};
    private final StubServer server;

    Astrology(StubServer server) { this.server = server; }

    private List<Map<String, Object>> signs() { return Json.list(server.dataMap("astrology").get("signs")); }

    /** The sign whose start (MMDD) is the latest on or before the date; before 20 January it is Capricorn. */
    Map<String, Object> signOf(int day, int month) {
        Map<String, Object> found = null;
        for (Map<String, Object> s : signs())
            if (Json.num(s, "from", 0) <= month * 100 + day && (found == null || Json.num(s, "from", 0) > Json.num(found, "from", 0))) found = s;
        return found != null ? found : signs().get(0);
    }

    private Map<String, Object> sign(String name) {
        for (Map<String, Object> s : signs()) if (Json.str(s, "name").equalsIgnoreCase(name)) return s;
        return null;
    }

    StubServer.Res handle(StubServer.Req r, String p) {
        if (p.equals("astrology/profile") && r.method.equals("POST")) return profile(r.json());
        Map<String, Object> s = r.q("sunSign") == null ? null : sign(r.q("sunSign"));
        if (s == null) return p.startsWith("astrology/") ? StubServer.msg(404, "Unknown sign") : null;
        if (p.equals("astrology/daily")) return StubServer.json(200, daily(s));
        if (p.equals("astrology/feed")) return StubServer.text(200, "application/xml", feed(s));
        return null;
    }

    /** The day's six readings of a sign, chosen by the sign and the date. */
    private Map<String, Object> daily(Map<String, Object> s) {
        Map<String, Object> all = (Map<String, Object>) server.dataMap("astrology").get("daily");
        Map<String, Object> out = Json.map("sunSign", Json.str(s, "name"));
        int seed = signs().indexOf(s) + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        for (int k = 0; k < DAILY.length; k++) {
            List<?> phrases = (List<?>) all.get(DAILY[k]);
            out.put(DAILY[k], phrases.get((seed + k) % phrases.size()));
        }
        return out;
    }

    /** Sun sign, the day's readings and the numerology of the radical number (the day's digits summed to 1..9). */
    private StubServer.Res profile(Map<String, Object> body) {
        int day = Json.num(body, "day", 0), month = Json.num(body, "month", 0);
        if (day < 1 || day > 31 || month < 1 || month > 12 || Json.str(body, "name") == null)
            return StubServer.msg(400, "Incomplete birth profile");
        Map<String, Object> out = daily(signOf(day, month));
        int radical = (day - 1) % 9 + 1;
        Map<String, Object> n = Json.list(server.dataMap("astrology").get("numbers")).get(radical - 1);
        out.put("imagePrefix", server.dataMap("astrology").get("imagePrefix"));
        out.put("radicalNumber", String.valueOf(radical));
        out.put("friendlyNumber", n.get("friendly"));
        out.put("nameAlphabet", n.get("alphabet"));
        out.put("favColor", n.get("color"));
        out.put("favDay", n.get("day"));
        out.put("favGod", n.get("god"));
        out.put("favMetal", n.get("metal"));
        out.put("favMantra", n.get("mantra"));
        return StubServer.json(200, out);
    }

    /** The sign's feed: one item with its profile, the compatibility with each sign (by element) and its famous people. */
    private String feed(Map<String, Object> s) {
        Map<String, Object> match = (Map<String, Object>) server.dataMap("astrology").get("match");
        String name = Json.str(s, "name"), element = Json.str(s, "element");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed><item><title>").append(name).append("</title>");
        tag(b, "personality", Json.str(s, "personality"));
        tag(b, "likes", Json.str(s, "likes"));
        tag(b, "dislikes", Json.str(s, "dislikes"));
        tag(b, "loverprofile", Json.str(s, "lover"));
        tag(b, "careerprofile", Json.str(s, "career"));
        for (Map<String, Object> o : signs()) {
            String e = Json.str(o, "element"), pair = element.compareTo(e) <= 0 ? element + "-" + e : e + "-" + element;
            String t = Json.str(o, "name").toLowerCase();
            tag(b, t.equals("sagittarius") ? "sagitarrius" : t, name + " and " + Json.str(o, "name") + ": " + match.get(pair));
        }
        for (Object f : (List<?>) s.get("famous")) {
            List<?> person = (List<?>) f;
            b.append("<famouspeopleitem>");
            tag(b, "famouspeoplename", (String) person.get(0));
            tag(b, "famouspeopledob", (String) person.get(1));
            tag(b, "famouspeopleimgurl", "famous/" + person.get(2) + ".png");
            tag(b, "famouspeoplewikiurl", "https://en.wikipedia.org/wiki/" + person.get(2));
            b.append("</famouspeopleitem>");
        }
        return b.append("</item></feed>").toString();
    }

    private static void tag(StringBuilder b, String tag, String text) {
        b.append('<').append(tag).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag).append('>');
    }

    /** Places web service: autocomplete by name prefix, and a place's details by id. */
    StubServer.Res places(StubServer.Req r) {
        List<Map<String, Object>> places = server.dataList("places");
        if (r.path.endsWith("/autocomplete/json")) {
            List<Object> found = new java.util.ArrayList<Object>();
            // A missing input matches every place. The Places service answers INVALID_REQUEST
            // instead, and matches more than name prefixes.
            String input = r.q("input") == null ? "" : r.q("input").toLowerCase();
            for (Map<String, Object> p : places)
                if (Json.str(p, "name").toLowerCase().startsWith(input))
                    found.add(Json.map("place_id", p.get("id"), "description", p.get("name") + ", " + p.get("region"),
                            "structured_formatting", Json.map("main_text", p.get("name"), "secondary_text", p.get("region"))));
            return StubServer.json(200, Json.map("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", found));
        }
        if (r.path.endsWith("/details/json"))
            for (Map<String, Object> p : places)
                if (Json.str(p, "id").equals(r.q("placeid")))
                    return StubServer.json(200, Json.map("status", "OK", "result", Json.map("place_id", p.get("id"), "name", p.get("name"),
                            "geometry", Json.map("location", Json.map("lat", p.get("lat"), "lng", p.get("lng"))))));
        return StubServer.json(200, Json.map("status", "NOT_FOUND"));
    }
}
