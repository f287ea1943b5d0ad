// Stand-in for the outside web services and content feeds the app calls, which can't be had here: the IP-location
// services (ip-api.com, ipinfo.io, freegeoip.net), AccuWeather, the cricket live-score feed, the Play Store app page,
// the content reader (getContent, getContentData), lyrics and the theme gallery; answers are built from data/*.json.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Feeds {
    private final StubServer server;

    Feeds(StubServer server) { this.server = server; }

    private static String date(String pattern, Date d, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (tz != null) f.setTimeZone(tz);
        return f.format(d).replaceFirst("Z$", "+00:00");
    }

    private static Date days(int n) { return new Date(System.currentTimeMillis() + n * 86400000L); }

    // ---- IP location ----

    /** The place for the caller's address: the first data/geo.json entry whose prefix the address starts with. */
    StubServer.Res geo(StubServer.Req r) {
        Map<String, Object> g = null;
        for (Map<String, Object> e : server.dataList("geo")) if (g == null && r.client.startsWith(Json.str(e, "prefix"))) g = e;
        String lat = Json.str(g, "lat"), lon = Json.str(g, "lon");
        if (r.host.equals("ip-api.com"))
            return StubServer.json(200, Json.map("status", "success", "country", Json.str(g, "country"), "countryCode", Json.str(g, "countryCode"),
                    "regionName", Json.str(g, "region"), "city", Json.str(g, "city"), "lat", g.get("lat"), "lon", g.get("lon"),
                    "timezone", Json.str(g, "timezone"), "query", r.client));
        if (r.host.equals("ipinfo.io"))
            return StubServer.json(200, Json.map("ip", r.client, "city", Json.str(g, "city"), "region", Json.str(g, "region"),
                    "country", Json.str(g, "countryCode"), "loc", lat + "," + lon, "timezone", Json.str(g, "timezone")));
        return StubServer.json(200, Json.map("ip", r.client, "country_code", Json.str(g, "countryCode"), "country_name", Json.str(g, "country"),
                "region_name", Json.str(g, "region"), "city", Json.str(g, "city"), "latitude", g.get("lat"), "longitude", g.get("lon"),
                "time_zone", Json.str(g, "timezone")));
    }

    // ---- AccuWeather ----

    private Map<String, Object> city(String key) {
        for (Map<String, Object> c : server.dataList("weather")) if (Json.str(c, "Key").equals(key)) return c;
        return null;
    }

    private static Map<String, Object> location(Map<String, Object> c) {
        return Json.map("Key", Json.str(c, "Key"), "Type", "City", "LocalizedName", Json.str(c, "name"), "EnglishName", Json.str(c, "name"),
                "Country", Json.map("ID", Json.str(c, "countryCode"), "LocalizedName", Json.str(c, "country"), "EnglishName", Json.str(c, "country")),
                "AdministrativeArea", Json.map("LocalizedName", Json.str(c, "admin"), "EnglishName", Json.str(c, "admin")),
                "TimeZone", Json.map("Code", Json.str(c, "tzCode"), "Name", Json.str(c, "tz")),
                "GeoPosition", Json.map("Latitude", c.get("lat"), "Longitude", c.get("lon")));
    }

    /** Temperature in °F at a time: the city's mean plus a daily swing peaking at 15:00 local time. */
    private static double fahrenheit(Map<String, Object> c, Calendar at) {
        double h = at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) / 60.0;
        // The values are computed here, while AccuWeather reports measured ones. At 15:00 the
        // cosine is 1, so a meanF of 70 and a swingF of 10 give 80.0. At 03:00 it is -1, which
        // gives 60.0. Those two hours are the daily maximum and minimum that the 5-day forecast
        // reads.
        return Math.round((Json.num(c, "meanF", 70) + Json.num(c, "swingF", 10) * Math.cos((h - 15) / 24 * 2 * Math.PI)) * 10) / 10.0;
    }

    private static double celsius(double fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9 * 10) / 10.0;
    }

    /**
     * Daytime here is a fixed 06:00 to 19:00 window that ignores the city's sunrise and sunset,
     * unlike AccuWeather's IsDayTime flag.
     */
    private static boolean isDay(Calendar at) { int h = at.get(Calendar.HOUR_OF_DAY); return h >= 6 && h < 19; }

    /** The condition of a day: the city's conditions in turn by day of year; [dayIcon, nightIcon, dayPhrase, nightPhrase]. */
    private static List<?> condition(Map<String, Object> c, Calendar at) {
        List<?> all = (List<?>) c.get("conditions");
        return (List<?>) all.get(at.get(Calendar.DAY_OF_YEAR) % all.size());
    }

    private static Map<String, Object> value(double v, String unit) { return Json.map("Value", v, "Unit", unit); }

    StubServer.Res weather(StubServer.Req r) {
        String p = r.path;
        if (p.endsWith("/cities/autocomplete.json")) {
            String q = r.q("q") == null ? "" : r.q("q").toLowerCase();
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : server.dataList("weather"))
                if (q.length() > 0 && Json.str(c, "name").toLowerCase().startsWith(q)) out.add(location(c));
            return StubServer.json(200, out);
        }
        if (p.endsWith("/cities/geoposition/search.json")) {
            Map<String, Object> best = null;
            double bestD = Double.MAX_VALUE;
            try {
                String[] ll = r.q("q").split(",");
                double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
                for (Map<String, Object> c : server.dataList("weather")) {
                    double dl = ((Number) c.get("lat")).doubleValue() - lat, dn = ((Number) c.get("lon")).doubleValue() - lon;
                    if (dl * dl + dn * dn < bestD) { bestD = dl * dl + dn * dn; best = c; }
                }
            } catch (Exception e) {
                return StubServer.json(400, Json.map("Code", "400", "Message", "Invalid q parameter"));
            }
            return StubServer.json(200, location(best));
        }
        String key = p.substring(p.lastIndexOf('/') + 1).replace(".json", "");
        Map<String, Object> c = city(key);
        if (c == null) return StubServer.json(404, Json.map("Code", "ServiceUnavailable", "Message", "Unknown location key " + key));
        TimeZone tz = TimeZone.getTimeZone(Json.str(c, "tz"));
        String link = "http://www.accuweather.com/en/" + Json.str(c, "countryCode").toLowerCase() + "/" + Json.str(c, "name").toLowerCase().replace(' ', '-') + "/" + key;
        Calendar now = Calendar.getInstance(tz);
        String iso = "yyyy-MM-dd'T'HH:mm:ssXXX";
        if (p.startsWith("/locations/v1/")) return StubServer.json(200, location(c));
        if (p.startsWith("/currentconditions/v1/")) {
            double f = fahrenheit(c, now), cel = celsius(f), feel = f + Json.num(c, "realFeelF", 0);
            List<?> cond = condition(c, now);
            boolean day = isDay(now);
            return StubServer.json(200, Collections.singletonList(Json.map("LocalObservationDateTime", date(iso, now.getTime(), tz),
                    "WeatherText", cond.get(day ? 2 : 3), "WeatherIcon", day ? cond.get(0) : cond.get(1), "IsDayTime", day,
                    "Temperature", Json.map("Metric", value(cel, "C"), "Imperial", value(f, "F")),
                    "RealFeelTemperature", Json.map("Metric", value(celsius(feel), "C"), "Imperial", value(Math.round(feel * 10) / 10.0, "F")),
                    "RelativeHumidity", Json.num(c, "humidity", 50), "UVIndexText", day ? Json.str(c, "uvDay") : "Low",
                    "Wind", Json.map("Speed", Json.map("Metric", value(Json.num(c, "windKmh", 10), "km/h"))),
                    "Visibility", Json.map("Metric", value(Json.num(c, "visibilityKm", 10), "km")),
                    "MobileLink", link + "/current-weather/" + key)));
        }
        if (p.startsWith("/forecasts/v1/hourly/12hour/")) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            Calendar at = (Calendar) now.clone();
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            for (int k = 0; k < 12; k++) {
                at.add(Calendar.HOUR_OF_DAY, 1);
                List<?> cond = condition(c, at);
                out.add(Json.map("DateTime", date(iso, at.getTime(), tz), "WeatherIcon", isDay(at) ? cond.get(0) : cond.get(1),
                        "IconPhrase", cond.get(isDay(at) ? 2 : 3), "IsDaylight", isDay(at), "Temperature", value(fahrenheit(c, at), "F"),
                        "MobileLink", link + "/hourly-weather-forecast/" + key));
            }
            return StubServer.json(200, out);
        }
        if (p.startsWith("/forecasts/v1/daily/5day/")) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            Calendar at = (Calendar) now.clone();
            for (int k = 0; k < 5; k++) {
                at.set(Calendar.HOUR_OF_DAY, 7);
                at.set(Calendar.MINUTE, 0);
                at.set(Calendar.SECOND, 0);
                String d = date(iso, at.getTime(), tz);
                at.set(Calendar.HOUR_OF_DAY, 15);
                double max = fahrenheit(c, at);
                at.set(Calendar.HOUR_OF_DAY, 3);
                double min = fahrenheit(c, at);
                List<?> cond = condition(c, at);
                String rise = date("yyyy-MM-dd'T'" + Json.str(c, "sunrise") + ":00XXX", at.getTime(), tz), set = date("yyyy-MM-dd'T'" + Json.str(c, "sunset") + ":00XXX", at.getTime(), tz);
                out.add(Json.map("Date", d, "Sun", Json.map("Rise", rise, "Set", set),
                        "Temperature", Json.map("Minimum", value(min, "F"), "Maximum", value(max, "F")),
                        "Day", Json.map("Icon", cond.get(0), "IconPhrase", cond.get(2)), "Night", Json.map("Icon", cond.get(1), "IconPhrase", cond.get(3)),
                        "MobileLink", link + "/daily-weather-forecast/" + key + "?day=" + (k + 1)));
                at.add(Calendar.DAY_OF_MONTH, 1);
            }
            String head = String.valueOf(condition(c, now).get(2)) + " today, highs near " + Math.round(((Number) ((Map<?, ?>) ((Map<?, ?>) out.get(0)
                    .get("Temperature")).get("Maximum")).get("Value")).doubleValue()) + "°F";
            return StubServer.json(200, Json.map("Headline", Json.map("Text", head, "MobileLink", link + "/extended-weather-forecast/" + key),
                    "DailyForecasts", out));
        }
        if (p.startsWith("/alerts/v1/")) {
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            String alert = Json.str(c, "alert");
            if (alert != null)
                out.add(Json.map("Description", Json.map("Localized", alert, "English", alert), "Source", "National Weather Service",
                        "MobileLink", link + "/weather-warnings/" + key,
                        "Area", Collections.singletonList(Json.map("Name", Json.str(c, "admin"), "StartTime", date(iso, now.getTime(), tz),
                                "EndTime", date(iso, new Date(now.getTimeInMillis() + 6 * 3600000L), tz),
                                "Text", alert + " for " + Json.str(c, "name") + " until late evening.", "Summary", alert))));
            return StubServer.json(200, out);
        }
        return null;
    }

    // ---- cricket ----

    /** Live matches move on with the time the server has run: four runs a minute, a wicket every 40 runs. */
    StubServer.Res cricket(StubServer.Req r) {
        // The scores here follow the server's uptime in whole minutes rather than a real match.
        // After 25 minutes, a live entry gains 100 runs and 100 balls (16.4 overs) and 100 / 40 =
        // 2 wickets, with wickets capped at 9. Entries that are not live keep their
        // data/cricket.json figures.
        int minutes = (int) ((System.currentTimeMillis() - server.startedAt) / 60000);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : server.dataList("cricket")) {
            boolean live = "Y".equals(Json.str(m, "live"));
            int runs = Json.num(m, "runs", 0) + (live ? minutes * 4 : 0), balls = Json.num(m, "balls", 0) + (live ? minutes * 4 : 0);
            int wickets = Math.min(9, Json.num(m, "wickets", 0) + (live ? minutes * 4 / 40 : 0));
            String text = Json.str(m, "team1_abbr") + " " + runs + "/" + wickets + " (" + balls / 6 + "." + balls % 6 + " ov) v "
                    + Json.str(m, "team2_abbr") + " " + Json.str(m, "team2_score");
            out.add(Json.map("object_id", Json.str(m, "id"), "team1_short_name", Json.str(m, "team1"), "team1_abbreviation", Json.str(m, "team1_abbr"),
                    "team2_short_name", Json.str(m, "team2"), "team2_abbreviation", Json.str(m, "team2_abbr"),
                    "international_class_card", Json.str(m, "class"), "live_scorecard_text", text, "live_match", live ? "Y" : "N",
                    "live_scorecard_link", "http://www.espncricinfo.com/ci/engine/match/" + Json.str(m, "id") + ".html"));
        }
        return StubServer.json(200, out);
    }

    // ---- Play Store ----

    /** The app page of a listed package, with its genre link; 404 for packages the store does not list. */
    StubServer.Res store(StubServer.Req r) {
        String pkg = r.q("id");
        if (!r.path.equals("/store/apps/details") || pkg == null) return null;
        Map<String, Object> app = null;
        for (Map<String, Object> a : server.dataList("apps")) if (pkg.equals(Json.str(a, "package"))) app = a;
        if (app == null) return StubServer.text(404, "text/html", "<html><body><p>We're sorry, the requested URL was not found on this server.</p></body></html>");
        // The hl parameter only sets the lang attribute, and the page text stays in English. The
        // page holds just the name, a genre link and a one-line description, while the real Play
        // Store page is translated and carries ratings, screenshots and the developer's own
        // description.
        return StubServer.text(200, "text/html", "<html lang=\"" + (r.q("hl") == null ? "en" : r.q("hl")) + "\"><head><title>" + Json.str(app, "name")
                + " - Apps on Google Play</title></head><body><h1 itemprop=\"name\">" + Json.str(app, "name") + "</h1>"
                + "<a itemprop=\"genre\" href=\"https://play.google.com/store/apps/category/" + Json.str(app, "genre") + "\">" + Json.str(app, "genreName")
                + "</a><div itemprop=\"description\">" + Json.str(app, "name") + " for Android.</div></body></html>");
    }

    // ---- content reader ----

    private Map<String, Object> item(Map<String, Object> e, int index) {
        String id = Json.str(e, "id");
        StringBuilder gallery = new StringBuilder();
        for (int k = 1; k <= Json.num(e, "gallery", 0); k++)
            gallery.append(k > 1 ? "," : "").append("https://cdn.example/images/content/").append(id).append("_").append(k).append(".jpg");
        String f = "dd-MM-yyyy HH:mm";
        return Json.map("id", id, "source", Json.str(e, "source"), "title", Json.str(e, "title"), "description", Json.str(e, "description"),
                "page_link", "https://www.content-reader.example/embedreader/page/" + id, "link", Json.str(e, "link"),
                "deep_link", Json.str(e, "deep_link") == null ? "" : Json.str(e, "deep_link"),
                "image", "https://cdn.example/images/content/" + id + ".jpg", "gallery_urls", gallery.toString(),
                "start_date", date(f, days(-1 - index), null), "end_date", date(f, days(30), null), "updated_date", date(f, days(-index), null),
                "category", Json.str(e, "category"), "sub_category", Json.str(e, "sub_category"));
    }

    private static boolean inCountry(Map<String, Object> e, String country) {
        List<?> c = (List<?>) e.get("countries");
        return country == null || c == null || c.contains("*") || c.contains(country);
    }

    private List<Map<String, Object>> newestFirst() {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(server.dataList("content"));
        Collections.sort(all, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) { return Json.num(b, "id", 0) - Json.num(a, "id", 0); }
        });
        return all;
    }

    StubServer.Res content(StubServer.Req r) {
        if (r.path.equals("/embedreader/getContent")) {
            // items of the category (and subcategory, 0 = all) newer than preContent_id1 or older than preContent_id2
            java.util.HashMap<String, Object> q = new java.util.HashMap<String, Object>(r.query);
            int cat = Json.num(q, "category_id", 0), sub = Json.num(q, "subcategory_id", 0), limit = Json.num(q, "limit", 5);
            int newest = Json.num(q, "preContent_id1", 0), oldest = Json.num(q, "preContent_id2", 0);
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> e : newestFirst()) {
                int id = Json.num(e, "id", 0);
                if (out.size() >= limit || Json.num(e, "category", -1) != cat || (sub != 0 && Json.num(e, "sub_category", -1) != sub)) continue;
                if (!inCountry(e, r.q("country_code")) || (newest > 0 && id <= newest && (oldest <= 0 || id >= oldest))) continue;
                out.add(item(e, out.size()));
            }
            return StubServer.json(200, out);
        }
        if (r.path.equals("/embedreader/getContentData") && r.method.equals("POST")) {
            // up to "limit" newest items for each category and each subcategory listed ("3, 7")
            Map<String, Object> b = r.json();
            int limit = Json.num(b, "limit", 5);
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (String[] f : new String[][]{{"category_id", "category"}, {"subcategory_id", "sub_category"}}) {
                String ids = Json.str(b, f[0]);
                for (String id : ids == null ? new String[0] : ids.split(",")) {
                    if (id.trim().length() == 0) continue;
                    int n = 0;
                    for (Map<String, Object> e : newestFirst())
                        if (n < limit && id.trim().equals(Json.str(e, f[1])) && inCountry(e, Json.str(b, "country_code"))) out.add(item(e, n++));
                }
            }
            return StubServer.json(200, out);
        }
        return null;
    }

    /** getLyrics.php?contentId=: the lyrics of a music item, as HTML. */
    StubServer.Res lyrics(StubServer.Req r) {
        if (!r.path.equals("/music/getLyrics.php")) return null;
        Object text = server.dataMap("lyrics").get(r.q("contentId"));
        if (text == null) return StubServer.json(404, Json.map("id", r.q("contentId"), "description", null));
        StringBuilder html = new StringBuilder();
        for (String verse : String.valueOf(text).split("\n\n")) html.append("<p>").append(verse.replace("\n", "<br>")).append("</p>");
        return StubServer.json(200, Json.map("id", Json.num(new java.util.HashMap<String, Object>(r.query), "contentId", 0), "description", html.toString()));
    }

    // ---- theme gallery ----

    /** /theme/ lists the themes running today; /theme/ID lists that theme's images. */
    StubServer.Res themes(StubServer.Req r, String api) {
        String id = api.replaceAll("^/theme/?", "").replace("/", "");
        String d = "yyyy-MM-dd";
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> t : server.dataList("themes")) {
            String stamp = String.valueOf(Json.num(t, "updated", 0)) + "000";
            if (id.length() == 0) {
                out.add(Json.map("entryId", Json.num(t, "entryId", 0), "updatedTimestamp", stamp, "themeName", Json.str(t, "themeName"),
                        "themeCoverPhotoUrl", "https://cdn.example/images/themes/" + Json.str(t, "entryId") + "/cover.jpg",
                        "displayFlag", Boolean.TRUE.equals(t.get("displayFlag")), "themeCategory", Json.str(t, "themeCategory"),
                        "themeStartDate", date(d, days(-30), null), "themeEndDate", date(d, days(365), null)));
            } else if (id.equals(Json.str(t, "entryId"))) {
                for (Map<String, Object> img : Json.list(t.get("images")))
                    out.add(Json.map("entryId", Json.num(img, "entryId", 0), "updatedTimestamp", stamp, "imageName", Json.str(img, "imageName"),
                            "imageUrl", "https://cdn.example/images/themes/" + id + "/" + Json.str(img, "entryId") + ".jpg",
                            "imageStartDate", date(d, days(-30), null), "imageEndDate", date(d, days(365), null),
                            "directDisplay", Boolean.TRUE.equals(img.get("directDisplay"))));
                return StubServer.json(200, out);
            }
        }
        if (id.length() > 0) return StubServer.json(404, Json.map("responseCode", "404", "responseMsg", "No theme " + id));
        return StubServer.json(200, out);
    }
}
