/*
 * Stand-in for the three weather providers' servers: AccuWeather (api.accuweather.com, JSON),
 * WeatherNews (weathernews.jp, XML and JSON) and KWeather (api-lg.wni.com, XML). It is a plain
 * JDK HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (start() sets
 * http.proxyHost / http.proxyPort), so a request arrives with the absolute URL and the host names
 * the provider. Searches, lookups by position and weather are worked out from the city table and
 * the weather model in StubCity; an unknown id gets HTTP 404, a missing parameter HTTP 400.
 */
package com.lge.sizechangable.weather.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lge.sizechangable.weather.stub.StubCity.Sky;

public final class WeatherServerStub {

    private static final String ACCU_HOST = "api.accuweather.com";
    private static final String WN_HOST = "weathernews.jp";
    private static final String KW_HOST = "api-lg.wni.com";

    private static final Pattern ACCU_BY_KEY = Pattern.compile("/(locations/v1|currentconditions/v1|alerts/v1"
            + "|airquality/v1/observations|forecasts/v1/daily/(\\d+)day|forecasts/v1/hourly/(\\d+)hour"
            + "|indices/v1/daily/1day|indices/v1/hourly/24hour)/([^/]+?)(/groups/kma)?(\\.json)?");

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final String[] SKY_EN_DAY = { "Sunny", "Partly sunny", "Cloudy", "Rain", "Snow", "Thunderstorms" };
    private static final String[] SKY_EN_NIGHT = { "Clear", "Partly cloudy", "Cloudy", "Rain", "Snow", "Thunderstorms" };
    private static final String[] SKY_KO = { "맑음", "구름 조금", "흐림", "비", "눈", "뇌우" };
    private static final int[] ACCU_ICON_DAY = { 1, 3, 7, 18, 22, 15 };
    private static final int[] ACCU_ICON_NIGHT = { 33, 35, 7, 18, 22, 15 };
    private static final int[] WN_ICON = { 100, 101, 200, 300, 400, 800 };
    private static final int[] KW_ICON = { 1, 2, 4, 8, 19, 39 };
    private static final String[] WIND_EN = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
            "WSW", "W", "WNW", "NW", "NNW" };
    private static final String[] WIND_KO = { "북", "북북동", "북동", "동북동", "동", "동남동", "남동", "남남동", "남", "남남서", "남서",
            "서남서", "서", "서북서", "북서", "북북서" };
    private static final String[] LEVEL_EN = { "Poor", "Fair", "Good", "Very Good", "Excellent" };
    private static final String[] LEVEL_KO = { "나쁨", "보통", "좋음", "매우 좋음", "최상" };
    private static final String[] RISK_EN = { "Low", "Moderate", "High", "Very High", "Extreme" };
    private static final String[] RISK_KO = { "낮음", "보통", "높음", "매우 높음", "위험" };

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static String sOldProxyHost;
    private static String sOldProxyPort;

    private WeatherServerStub() {
    }

    /** Starts on a free port; see start(int). */
    public static synchronized int start() {
        return start(0);
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) and points the JVM's HTTP proxy at
     * it. Returns the port. A running server is stopped first.
     */
    public static synchronized int start(int port) {
        stop();
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sExecutor = Executors.newCachedThreadPool();
        sServer.setExecutor(sExecutor);
        sServer.createContext("/", WeatherServerStub::handle);
        sServer.start();
        int actualPort = sServer.getAddress().getPort();
        sOldProxyHost = System.getProperty("http.proxyHost");
        sOldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(actualPort));
        return actualPort;
    }

    /** Stops the server and restores the proxy properties it replaced. Does nothing if not running. */
    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        sServer.stop(0);
        sExecutor.shutdownNow();
        sServer = null;
        sExecutor = null;
        restore("http.proxyHost", sOldProxyHost);
        restore("http.proxyPort", sOldProxyPort);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String path = uri.getPath();
            switch (host.toLowerCase(Locale.ROOT)) {
                case ACCU_HOST:
                    reply = accu(path, query);
                    break;
                case WN_HOST:
                    reply = weatherNews(path, query);
                    break;
                case KW_HOST:
                    reply = kWeather(path, query);
                    break;
                default:
                    reply = text(404, "unknown host " + host);
                    break;
            }
        } catch (RuntimeException e) {
            reply = text(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** "lat,lon" or two strings; null if missing or not numbers in range. */
    private static double[] latLon(String lat, String lon) {
        try {
            double[] ll = { Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()) };
            return Math.abs(ll[0]) <= 90 && Math.abs(ll[1]) <= 180 ? ll : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain", message);
    }

    private static Reply json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return new Reply(200, "application/json", sb.toString());
    }

    private static Reply xml(StringBuilder body) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    // ---------------------------------------------------------------- AccuWeather

    private static Reply accu(String path, Map<String, String> q) {
        // The apikey query parameter is never read, so a request with no key still gets data; the
        // AccuWeather API refuses such requests with HTTP 401.
        String language = q.getOrDefault("language", "en");
        boolean ko = language.toLowerCase(Locale.ROOT).startsWith("ko");
        switch (path) {
            case "/locations/v1/cities/geoposition/search.json":
            case "/locations/v1/cities/geoposition/search": {
                String[] parts = q.getOrDefault("q", "").split(",");
                double[] ll = parts.length == 2 ? latLon(parts[0], parts[1]) : null;
                if (ll == null) {
                    return accuError(400, "Invalid q parameter");
                }
                return json(accuLocation(StubCity.nearest(ll[0], ll[1]).get(0), ko));
            }
            case "/locations/v1/cities/search.json":
            case "/locations/v1/cities/search": {
                List<Object> list = new ArrayList<>();
                for (StubCity c : StubCity.search(q.get("q"), true)) {
                    list.add(accuLocation(c, ko));
                }
                return json(list);
            }
            case "/locations/v1/cities/autocomplete.json":
            case "/locations/v1/cities/autocomplete": {
                List<Object> list = new ArrayList<>();
                for (StubCity c : StubCity.search(q.get("q"), false)) {
                    list.add(map("Version", 1, "Key", c.id, "Type", "City", "LocalizedName", c.name(ko),
                            "Country", map("ID", c.country, "LocalizedName", c.countryName(ko)),
                            "AdministrativeArea", map("ID", c.adminId, "LocalizedName", c.admin(ko))));
                }
                return json(list);
            }
            default:
                break;
        }
        Matcher m = ACCU_BY_KEY.matcher(path);
        if (!m.matches()) {
            return accuError(404, "Path not found");
        }
        StubCity c = StubCity.byId(m.group(4));
        if (c == null) {
            return accuError(404, "Location key not found: " + m.group(4));
        }
        String service = m.group(1);
        boolean kma = m.group(5) != null;
        if (service.equals("locations/v1") && !kma) {
            return json(accuLocation(c, ko));
        } else if (service.equals("currentconditions/v1") && !kma) {
            return json(Collections.singletonList(accuCurrent(c, ko, language)));
        } else if (service.startsWith("forecasts/v1/daily") && !kma) {
            // Any day count in the path is served as is (for example "7day" gives seven days),
            // while the AccuWeather API offers only its fixed daily periods, such as 1, 5, 10 or
            // 15 days.
            return json(accuDaily(c, Integer.parseInt(m.group(2)), ko, language));
        } else if (service.startsWith("forecasts/v1/hourly") && !kma) {
            // Any hour count in the path is served as is, while the AccuWeather API offers only
            // fixed hourly periods, such as 1, 12, 24, 72 or 120 hours.
            return json(accuHourly(c, Integer.parseInt(m.group(3)), ko, language));
        } else if (service.equals("airquality/v1/observations") && !kma) {
            return json(accuAirQuality(c));
        } else if (service.equals("indices/v1/daily/1day")) {
            return json(kma ? accuKmaIndices(c, ko, language) : accuIndices(c, ko, language));
        } else if (service.equals("indices/v1/hourly/24hour") && kma) {
            return json(accuKma24HourIndices(c, ko, language));
        } else if (service.equals("alerts/v1") && !kma) {
            return json(accuAlerts(c, ko, language));
        }
        return accuError(404, "Path not found");
    }

    private static Reply accuError(int status, String message) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, map("Code", status == 400 ? "ServiceError" : "ResourceNotFound", "Message", message));
        return new Reply(status, "application/json", sb.toString());
    }

    private static String accuLink(StubCity c, String page, String language) {
        return "http://m.accuweather.com/" + language + "/" + c.country.toLowerCase(Locale.ROOT) + "/"
                + c.nameEn.toLowerCase(Locale.ROOT).replace(' ', '-') + "/" + c.id + "/" + page + "/" + c.id;
    }

    private static Map<String, Object> accuLocation(StubCity c, boolean ko) {
        ZonedDateTime now = c.thisHour();
        List<Object> supplemental = new ArrayList<>();
        if (c.hasDistrict()) {
            supplemental.add(map("Level", 2, "LocalizedName", c.district(ko), "EnglishName", c.districtEn));
        }
        return map("Version", 1, "Key", c.id, "Type", "City", "LocalizedName", c.name(ko),
                "EnglishName", c.nameEn,
                "Region", map("ID", c.region, "LocalizedName", c.regionName, "EnglishName", c.regionName),
                "Country", map("ID", c.country, "LocalizedName", c.countryName(ko), "EnglishName", c.countryEn),
                "AdministrativeArea", map("ID", c.adminId, "LocalizedName", c.admin(ko), "EnglishName", c.adminEn,
                        "Level", 1, "CountryID", c.country),
                "TimeZone", map("Code", DateTimeFormatter.ofPattern("zzz", Locale.ENGLISH).format(now), "Name",
                        c.zone.getId(), "GmtOffset", c.offsetHours(now), "IsDaylightSaving", c.isDst(now)),
                "GeoPosition", map("Latitude", c.lat, "Longitude", c.lon),
                "SupplementalAdminAreas", supplemental);
    }

    private static Map<String, Object> units(double metric, String metricUnit, int metricType, double imperial,
            String imperialUnit, int imperialType) {
        return map("Metric", map("Value", metric, "Unit", metricUnit, "UnitType", metricType),
                "Imperial", map("Value", imperial, "Unit", imperialUnit, "UnitType", imperialType));
    }

    private static Map<String, Object> accuWind(int degrees, Object speed, boolean ko) {
        int point = Math.round(degrees / 22.5f) % 16;
        return map("Direction", map("Degrees", degrees, "Localized", (ko ? WIND_KO : WIND_EN)[point], "English",
                WIND_EN[point]), "Speed", speed);
    }

    private static String skyText(Sky sky, boolean day, boolean ko) {
        return (ko ? SKY_KO : day ? SKY_EN_DAY : SKY_EN_NIGHT)[sky.ordinal()];
    }

    private static int accuIcon(Sky sky, boolean day) {
        return (day ? ACCU_ICON_DAY : ACCU_ICON_NIGHT)[sky.ordinal()];
    }

    private static Map<String, Object> accuCurrent(StubCity c, boolean ko, String language) {
        // The detail fields (RealFeel, humidity, wind, UV index, pressure, precipitation) are
        // always sent here; AccuWeather adds them only when details=true is in the query.
        ZonedDateTime t = c.thisHour();
        Sky sky = c.sky(t);
        boolean day = c.isDay(t);
        double temp = c.temp(t);
        double feel = c.realFeel(t);
        double kmh = c.windKmh(t);
        double mm = StubCity.precipMm(c.pop(t));
        double hpa = c.pressureHpa(t);
        return map("WeatherText", skyText(sky, day, ko), "WeatherIcon", accuIcon(sky, day),
                "HasPrecipitation", mm > 0, "IsDayTime", day,
                "Temperature", units(temp, "C", 17, Math.round(StubCity.cToF(temp)), "F", 18),
                "RealFeelTemperature", units(feel, "C", 17, Math.round(StubCity.cToF(feel)), "F", 18),
                "RelativeHumidity", c.humidity(t),
                "Wind", accuWind(c.windDegrees(t), units(kmh, "km/h", 7, StubCity.round1(kmh * 0.621371), "mi/h", 9), ko),
                "UVIndex", c.uvIndex(t),
                "Pressure", units(hpa, "mb", 14, Math.round(hpa * 2.953) / 100.0, "inHg", 12),
                "Precip1hr", units(mm, "mm", 3, Math.round(mm / 0.254) / 100.0, "in", 1),
                "MobileLink", accuLink(c, "current-weather", language), "Link", accuLink(c, "current-weather", language));
    }

    private static Map<String, Object> accuHalfDay(Sky sky, boolean day, int pop, boolean ko) {
        double inches = Math.round(StubCity.precipMm(pop) * 6 / 0.254) / 100.0;
        return map("Icon", accuIcon(sky, day), "IconPhrase", skyText(sky, day, ko), "HasPrecipitation", inches > 0,
                "PrecipitationProbability", pop, "TotalLiquid", map("Value", inches, "Unit", "in", "UnitType", 1));
    }

    /** Temperatures in Fahrenheit and liquid in inches, as AccuWeather sends without metric=true. */
    private static Map<String, Object> accuDaily(StubCity c, int days, boolean ko, String language) {
        // The metric parameter is ignored, so the answer stays in Fahrenheit and inches even with
        // metric=true, where AccuWeather would send Celsius and millimetres.
        LocalDate today = c.thisHour().toLocalDate();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            LocalDate d = today.plusDays(i);
            ZonedDateTime morning = d.atTime(7, 0).atZone(c.zone);
            ZonedDateTime rise = d.atTime(c.sun(d, true)).atZone(c.zone);
            ZonedDateTime set = d.atTime(c.sun(d, false)).atZone(c.zone);
            double mean = (c.maxTemp(d) + c.minTemp(d)) / 2;
            list.add(map("Date", ISO.format(morning), "EpochDate", morning.toEpochSecond(),
                    "Sun", map("Rise", ISO.format(rise), "EpochRise", rise.toEpochSecond(), "Set", ISO.format(set),
                            "EpochSet", set.toEpochSecond()),
                    "Temperature", map(
                            "Minimum", map("Value", Math.round(StubCity.cToF(c.minTemp(d))), "Unit", "F", "UnitType", 18),
                            "Maximum", map("Value", Math.round(StubCity.cToF(c.maxTemp(d))), "Unit", "F", "UnitType", 18)),
                    "Day", accuHalfDay(StubCity.sky(c.dayPop(d), c.maxTemp(d)), true, c.dayPop(d), ko),
                    "Night", accuHalfDay(StubCity.sky(c.nightPop(d), mean), false, c.nightPop(d), ko),
                    "MobileLink", accuLink(c, "daily-weather-forecast", language) + "?day=" + (i + 1),
                    "Link", accuLink(c, "daily-weather-forecast", language) + "?day=" + (i + 1)));
        }
        ZonedDateTime morning = today.atTime(7, 0).atZone(c.zone);
        Sky sky = StubCity.sky(c.dayPop(today), c.maxTemp(today));
        return map("Headline", map("EffectiveDate", ISO.format(morning), "EffectiveEpochDate", morning.toEpochSecond(),
                "Severity", 4, "Text", skyText(sky, true, ko), "Category", sky.name().toLowerCase(Locale.ROOT),
                "MobileLink", accuLink(c, "extended-weather-forecast", language),
                "Link", accuLink(c, "extended-weather-forecast", language)),
                "DailyForecasts", list);
    }

    /** Temperatures in Fahrenheit and wind in mi/h, starting with the next hour. */
    private static List<Object> accuHourly(StubCity c, int hours, boolean ko, String language) {
        // The metric parameter is ignored here too, so temperatures stay in Fahrenheit and wind in
        // mi/h even when AccuWeather would answer in metric units.
        List<Object> list = new ArrayList<>();
        ZonedDateTime now = c.thisHour();
        for (int i = 1; i <= hours; i++) {
            ZonedDateTime t = now.plusHours(i);
            Sky sky = c.sky(t);
            boolean day = c.isDay(t);
            int uv = c.uvIndex(t);
            String link = accuLink(c, "hourly-weather-forecast", language) + "?hour=" + t.getHour();
            list.add(map("DateTime", ISO.format(t), "EpochDateTime", t.toEpochSecond(),
                    "WeatherIcon", accuIcon(sky, day), "IconPhrase", skyText(sky, day, ko),
                    "HasPrecipitation", StubCity.precipMm(c.pop(t)) > 0, "IsDaylight", day,
                    "Temperature", map("Value", Math.round(StubCity.cToF(c.temp(t))), "Unit", "F", "UnitType", 18),
                    "RealFeelTemperature", map("Value", Math.round(StubCity.cToF(c.realFeel(t))), "Unit", "F", "UnitType", 18),
                    "Wind", accuWind(c.windDegrees(t),
                            map("Value", StubCity.round1(c.windKmh(t) * 0.621371), "Unit", "mi/h", "UnitType", 9), ko),
                    "RelativeHumidity", c.humidity(t), "PrecipitationProbability", c.pop(t),
                    "TotalLiquid", map("Value", Math.round(StubCity.precipMm(c.pop(t)) / 0.254) / 100.0, "Unit", "in", "UnitType", 1),
                    "UVIndex", uv, "UVIndexText", uvText(uv, ko),
                    "MobileLink", link, "Link", link));
        }
        return list;
    }

    private static String uvText(int uv, boolean ko) {
        int level = uv <= 2 ? 0 : uv <= 5 ? 1 : uv <= 7 ? 2 : uv <= 10 ? 3 : 4;
        return (ko ? RISK_KO : RISK_EN)[level];
    }

    private static Map<String, Object> accuAirQuality(StubCity c) {
        ZonedDateTime t = c.thisHour();
        return map("Date", ISO.format(t), "EpochDate", t.toEpochSecond(), "ParticulateMatter2_5", c.pm25(t),
                "ParticulateMatter10", c.pm10(t), "Ozone", c.ozonePpb(t), "CarbonMonoxide", c.coPpm(t),
                "NitrogenDioxide", c.no2Ppb(t), "SulfurDioxide", c.so2Ppb(t));
    }

    private static double clamp10(double v) {
        return StubCity.round1(Math.max(0, Math.min(10, v)));
    }

    /** One index entry; levels are the 0..4 words of LEVEL (higher is better) or RISK (higher is worse). */
    private static Map<String, Object> index(StubCity c, int id, String nameEn, String nameKo, double value, int level,
            boolean risk, boolean ko, String language) {
        ZonedDateTime morning = c.thisHour().toLocalDate().atTime(7, 0).atZone(c.zone);
        String category = (risk ? (ko ? RISK_KO : RISK_EN) : (ko ? LEVEL_KO : LEVEL_EN))[level];
        String link = accuLink(c, "health-activities", language) + "?index=" + id;
        return map("Name", ko ? nameKo : nameEn, "ID", id, "Ascending", !risk, "LocalDateTime", ISO.format(morning),
                "EpochDateTime", morning.toEpochSecond(), "Value", value, "Category", category,
                "CategoryValue", level + 1, "MobileLink", link, "Link", link);
    }

    private static Map<String, Object> index10(StubCity c, int id, String nameEn, String nameKo, double value,
            boolean risk, boolean ko, String language) {
        return index(c, id, nameEn, nameKo, value, (int) Math.min(4, value / 2), risk, ko, language);
    }

    private static List<Object> accuIndices(StubCity c, boolean ko, String language) {
        ZonedDateTime t = c.thisHour();
        LocalDate d = t.toLocalDate();
        double max = c.maxTemp(d);
        double min = c.minTemp(d);
        int hum = c.humidity(t);
        return Arrays.asList(
                index10(c, 29, "Outdoor Activity Forecast", "야외 활동 지수",
                        clamp10(10 - Math.abs(max - 21) / 2 - c.dayPop(d) / 15.0), false, ko, language),
                index10(c, 2, "Running Forecast", "달리기 지수",
                        clamp10(10 - Math.abs(c.temp(t) - 15) / 2 - c.pop(t) / 15.0), false, ko, language),
                index10(c, 12, "Astronomy Forecast", "별 관측 지수",
                        clamp10(10 - c.nightPop(d) / 8.0 - hum / 25.0), false, ko, language),
                index10(c, 17, "Mosquito Activity Forecast", "모기 활동 지수",
                        clamp10((max - 10) / 2 + hum / 25.0 - c.windKmh(t) / 10), true, ko, language),
                index10(c, 43, "Dog Walking Comfort Forecast", "반려견 산책 지수",
                        clamp10(10 - Math.abs(max - 18) / 2 - c.dayPop(d) / 15.0), false, ko, language),
                index10(c, 25, "Common Cold Forecast", "감기 지수",
                        clamp10((max - min) / 2 + (10 - min) / 3), true, ko, language));
    }

    private static int pollen(StubCity c, LocalDate d, int fromMonth, int toMonth) {
        // Seasons as in the northern hemisphere, six months later in the southern one.
        int month = c.lat >= 0 ? d.getMonthValue() : (d.getMonthValue() + 5) % 12 + 1;
        if (month < fromMonth || month > toMonth) {
            return 0;
        }
        return c.dayPop(d) >= 60 ? 1 : 2 + (int) Math.floorMod(d.toEpochDay(), 2L);
    }

    private static List<Object> accuKmaIndices(StubCity c, boolean ko, String language) {
        ZonedDateTime t = c.thisHour();
        LocalDate d = t.toLocalDate();
        double max = c.maxTemp(d);
        double min = c.minTemp(d);
        int uv = 0;
        for (int h = 0; h < 24; h++) {
            uv = Math.max(uv, c.uvIndex(d.atTime(h, 0).atZone(c.zone)));
        }
        int uvLevel = uv <= 2 ? 0 : uv <= 5 ? 1 : uv <= 7 ? 2 : uv <= 10 ? 3 : 4;
        int tree = pollen(c, d, 4, 5);
        int pine = pollen(c, d, 4, 6);
        int weed = pollen(c, d, 8, 10);
        return Arrays.asList(
                index10(c, 136, "Food Poisoning", "식중독 지수",
                        clamp10((max - 10) / 2.5 + (c.humidity(t) - 50) / 20.0), true, ko, language),
                index(c, 140, "UV Index", "자외선 지수", uv, uvLevel, true, ko, language),
                index10(c, 153, "Common Cold", "감기 가능 지수", clamp10((max - min) / 2 + (10 - min) / 3), true, ko, language),
                index(c, 154, "Oak Pollen", "참나무 꽃가루 지수", tree, tree, true, ko, language),
                index(c, 155, "Pine Pollen", "소나무 꽃가루 지수", pine, pine, true, ko, language),
                index(c, 156, "Weed Pollen", "잡초류 꽃가루 지수", weed, weed, true, ko, language));
    }

    private static List<Object> accuKma24HourIndices(StubCity c, boolean ko, String language) {
        LocalDate d = c.thisHour().toLocalDate();
        double temp = c.maxTemp(d);
        int hum = c.humidity(d.atTime(15, 0).atZone(c.zone));
        double discomfort = StubCity.round1(0.81 * temp + 0.01 * hum * (0.99 * temp - 14.3) + 46.3);
        int discomfortLevel = discomfort < 68 ? 0 : discomfort < 75 ? 1 : discomfort < 80 ? 2 : 3;
        double min = c.minTemp(d);
        int frozen = min > -5 ? 0 : min > -10 ? 1 : min > -15 ? 2 : 3;
        return Arrays.asList(
                index(c, 139, "Discomfort Index", "불쾌 지수", discomfort, discomfortLevel, true, ko, language),
                index(c, 141, "Frozen Pipe Burst", "동파 가능 지수", frozen, frozen, true, ko, language));
    }

    /** Alerts that today's weather calls for: heat, cold wave, heavy rain or snow. Usually none. */
    private static List<Object> accuAlerts(StubCity c, boolean ko, String language) {
        LocalDate d = c.thisHour().toLocalDate();
        ZonedDateTime start = d.atStartOfDay(c.zone);
        ZonedDateTime end = d.plusDays(1).atStartOfDay(c.zone);
        List<String[]> found = new ArrayList<>();
        double max = c.maxTemp(d);
        double min = c.minTemp(d);
        if (max >= 33) {
            found.add(new String[] { "Heat Advisory", "폭염주의보", "Highs near " + max + "°C.", "최고 " + max + "°C 예상." });
        }
        if (min <= -12) {
            found.add(new String[] { "Cold Wave Warning", "한파경보", "Lows near " + min + "°C.", "최저 " + min + "°C 예상." });
        }
        if (c.dayPop(d) >= 90) {
            boolean snow = max <= 1;
            found.add(new String[] { snow ? "Heavy Snow Advisory" : "Heavy Rain Advisory", snow ? "대설주의보" : "호우주의보",
                    "Precipitation probability " + c.dayPop(d) + "%.", "강수확률 " + c.dayPop(d) + "%." });
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            String[] a = found.get(i);
            String link = accuLink(c, "weather-warnings", language) + "?alert=" + (i + 1);
            list.add(map("CountryCode", c.country, "AlertID", Long.parseLong(c.id) * 100 + i,
                    "Description", map("Localized", ko ? a[1] : a[0], "English", a[0]),
                    "Priority", i + 1, "Source", "Weather Service",
                    "Area", Collections.singletonList(map("Name", c.admin(ko), "StartTime", ISO.format(start),
                            "EpochStartTime", start.toEpochSecond(), "EndTime", ISO.format(end),
                            "EpochEndTime", end.toEpochSecond(), "Summary", ko ? a[3] : a[2])),
                    "MobileLink", link, "Link", link));
        }
        return list;
    }

    // ---------------------------------------------------------------- WeatherNews

    private static Reply weatherNews(String path, Map<String, String> q) {
        // langid 30 is Korean, 29 Japanese (answered in English here), anything else English.
        boolean ko = "30".equals(q.get("langid")) || q.getOrDefault("language", "").startsWith("ko");
        switch (path) {
            case "/v/LG/weather.cgi": {
                StubCity c;
                String location = q.get("location");
                if (location != null) {
                    if (!location.startsWith("cityid:")) {
                        return text(400, "bad location");
                    }
                    c = StubCity.byId(location.substring("cityid:".length()));
                    if (c == null) {
                        return text(404, "unknown cityid " + location);
                    }
                } else {
                    double[] ll = q.containsKey("slat") && q.containsKey("slon") ? latLon(q.get("slat"), q.get("slon")) : null;
                    if (ll == null) {
                        return text(400, "slat/slon or location required");
                    }
                    c = StubCity.nearest(ll[0], ll[1]).get(0);
                }
                return xml(wnWeather(c, ko));
            }
            case "/v/LG/exactSearch.cgi": {
                StringBuilder sb = new StringBuilder("<citylist>\n");
                for (StubCity c : StubCity.search(q.get("location"), true)) {
                    sb.append("<location city=\"").append(escape(c.name(ko))).append("\" adminArea=\"")
                            .append(escape(c.admin(ko))).append("\" country=\"").append(escape(c.countryName(ko)))
                            .append("\" locationid=\"").append(c.id).append("\"/>\n");
                }
                return xml(sb.append("</citylist>\n"));
            }
            case "/v/LG/partialSearch.cgi": {
                List<Object> list = new ArrayList<>();
                for (StubCity c : StubCity.search(q.get("q"), false)) {
                    list.add(map("Key", c.id, "LocalizedName", c.name(ko),
                            "AdministrativeArea", map("LocalizedName", c.admin(ko)),
                            "Country", map("LocalizedName", c.countryName(ko))));
                }
                return json(list);
            }
            default:
                return text(404, "not found");
        }
    }

    /** "9", "-4" or "9:30": hours and, when not whole, minutes. */
    private static String wnOffset(int seconds) {
        int minutes = Math.abs(seconds) / 60;
        String sign = seconds < 0 ? "-" : "";
        return sign + minutes / 60 + (minutes % 60 == 0 ? "" : ":" + minutes % 60);
    }

    /** Temperatures in Celsius, wind in km/h, precipitation in mm. */
    private static StringBuilder wnWeather(StubCity c, boolean ko) {
        ZonedDateTime now = c.thisHour();
        String url = "http://weathernews.jp/v/LG/detail.cgi?cityid=" + c.id;
        StringBuilder sb = new StringBuilder("<weather>\n<units>\n");
        element(sb, "temp", "C");
        element(sb, "speed", "km/h");
        sb.append("</units>\n<local>\n");
        element(sb, "city", c.name(ko));
        element(sb, "adminArea", c.admin(ko));
        element(sb, "country", c.countryName(ko));
        element(sb, "cityid", c.id);
        element(sb, "lat", c.lat);
        element(sb, "lon", c.lon);
        element(sb, "obsDaylight", c.isDst(now) ? 1 : 0);
        element(sb, "currentGmtOffset", wnOffset(now.getOffset().getTotalSeconds()));
        sb.append("</local>\n<currentConditions>\n");
        Sky sky = c.sky(now);
        element(sb, "url", url);
        element(sb, "temperature", c.temp(now));
        element(sb, "realfeel", c.realFeel(now));
        element(sb, "humidity", c.humidity(now));
        element(sb, "weathertext", skyText(sky, c.isDay(now), ko));
        element(sb, "weathericon", WN_ICON[sky.ordinal()]);
        element(sb, "windspeed", c.windKmh(now));
        element(sb, "winddirection", WIND_EN[Math.round(c.windDegrees(now) / 22.5f) % 16]);
        element(sb, "max_temp", c.maxTemp(now.toLocalDate()));
        element(sb, "min_temp", c.minTemp(now.toLocalDate()));
        sb.append("</currentConditions>\n<forecast>\n");
        for (int i = 0; i < 7; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            Sky daySky = StubCity.sky(c.dayPop(d), c.maxTemp(d));
            sb.append("<day number=\"").append(i + 1).append("\">\n");
            element(sb, "obsdate", d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + d.getYear());
            element(sb, "sunrise", c.sun(d, true));
            element(sb, "sunset", c.sun(d, false));
            element(sb, "txtshort", skyText(daySky, true, ko));
            element(sb, "weathericon", WN_ICON[daySky.ordinal()]);
            element(sb, "hightemperature", c.maxTemp(d));
            element(sb, "lowtemperature", c.minTemp(d));
            element(sb, "url", url + "#day" + (i + 1));
            sb.append("</day>\n");
        }
        sb.append("</forecast>\n<hourly>\n");
        for (int i = 0; i < 16; i++) {
            ZonedDateTime t = now.plusHours(3L * i + 1);
            Sky hourSky = c.sky(t);
            sb.append("<hour>\n");
            element(sb, "date", YMD.format(t));
            element(sb, "observationtime", String.format(Locale.ROOT, "%02d:00", t.getHour()));
            element(sb, "weathericon", WN_ICON[hourSky.ordinal()]);
            element(sb, "weathertext", skyText(hourSky, c.isDay(t), ko));
            element(sb, "temperature", c.temp(t));
            element(sb, "windspeed", c.windKmh(t));
            element(sb, "winddirection", WIND_EN[Math.round(c.windDegrees(t) / 22.5f) % 16]);
            element(sb, "precip", StubCity.precipMm(c.pop(t)));
            element(sb, "pop", c.pop(t));
            sb.append("</hour>\n");
        }
        return sb.append("</hourly>\n</weather>\n");
    }

    // ---------------------------------------------------------------- KWeather

    private static Reply kWeather(String path, Map<String, String> q) {
        switch (path) {
            case "/LGE/searchcity.fcgi": {
                StringBuilder sb = new StringBuilder("<search>\n");
                for (StubCity c : StubCity.search(q.get("query"), false)) {
                    kwLocation(sb.append("<srch_pt>\n"), c).append("</srch_pt>\n");
                }
                return xml(sb.append("</search>\n"));
            }
            case "/LGE/searchlocation.fcgi": {
                double[] ll = q.containsKey("lat") && q.containsKey("lon") ? latLon(q.get("lat"), q.get("lon")) : null;
                if (ll == null) {
                    return text(400, "lat and lon required");
                }
                StringBuilder sb = new StringBuilder("<search>\n");
                for (StubCity c : StubCity.nearest(ll[0], ll[1]).subList(0, 5)) {
                    kwLocation(sb.append("<srch_pt>\n"), c).append("</srch_pt>\n");
                }
                return xml(sb.append("</search>\n"));
            }
            case "/LGE/weather.fcgi": {
                StubCity c = StubCity.byId(q.get("region_id"));
                if (c == null) {
                    return text(404, "unknown region_id " + q.get("region_id"));
                }
                return xml(kwWeather(c));
            }
            default:
                return text(404, "not found");
        }
    }

    /** Both languages; the dong is the city below the district, "NA" when there is none. */
    private static StringBuilder kwLocation(StringBuilder sb, StubCity c) {
        element(sb, "region_id", c.id);
        element(sb, "country_ko", c.countryKo);
        element(sb, "state_ko", c.adminKo);
        element(sb, "city_ko", c.districtKo);
        element(sb, "dong_ko", c.hasDistrict() ? c.nameKo : "NA");
        element(sb, "country_en", c.countryEn);
        element(sb, "state_en", c.adminEn);
        element(sb, "city_en", c.districtEn);
        element(sb, "dong_en", c.hasDistrict() ? c.nameEn : "NA");
        element(sb, "lat", c.lat);
        element(sb, "lon", c.lon);
        element(sb, "locale", c.country);
        return sb;
    }

    /** Temperatures in Celsius, wind in m/s and degrees, precipitation in mm, snow in cm. */
    private static StringBuilder kwWeather(StubCity c) {
        ZonedDateTime now = c.thisHour();
        StringBuilder sb = new StringBuilder("<weather>\n");
        kwLocation(sb, c);
        int offset = now.getOffset().getTotalSeconds() / 60;
        Sky sky = c.sky(now);
        double precip = StubCity.precipMm(c.pop(now));
        sb.append("<today_data>\n");
        element(sb, "currentGmtOffset", String.format(Locale.ROOT, "%s%02d:%02d", offset < 0 ? "-" : "",
                Math.abs(offset) / 60, Math.abs(offset) % 60));
        element(sb, "date", DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(now));
        element(sb, "wx", KW_ICON[sky.ordinal()]);
        element(sb, "temp", c.temp(now));
        element(sb, "maxt", c.maxTemp(now.toLocalDate()));
        element(sb, "mint", c.minTemp(now.toLocalDate()));
        element(sb, "sens_temp", c.realFeel(now));
        element(sb, "wdir", c.windDegrees(now));
        element(sb, "wspd", StubCity.round1(c.windKmh(now) / 3.6));
        element(sb, "humi", c.humidity(now));
        element(sb, "prec", sky == Sky.SNOW ? 0.0 : precip);
        element(sb, "sprec", sky == Sky.SNOW ? precip : 0.0);
        element(sb, "pop", c.pop(now));
        element(sb, "press", c.pressureHpa(now));
        element(sb, "pm10", c.pm10(now));
        element(sb, "sunrise", c.sun(now.toLocalDate(), true));
        element(sb, "sunset", c.sun(now.toLocalDate(), false));
        element(sb, "url", "http://api-lg.wni.com/LGE/detail.fcgi?region_id=" + c.id);
        sb.append("</today_data>\n<week>\n");
        for (int i = 0; i < 7; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            sb.append("<day").append(i).append(">\n");
            element(sb, "year", d.getYear());
            element(sb, "mon", d.getMonthValue());
            element(sb, "day", d.getDayOfMonth());
            element(sb, "wx", KW_ICON[StubCity.sky(c.dayPop(d), c.maxTemp(d)).ordinal()]);
            element(sb, "maxt", c.maxTemp(d));
            element(sb, "mint", c.minTemp(d));
            sb.append("</day").append(i).append(">\n");
        }
        sb.append("</week>\n<hourly>\n");
        for (int i = 0; i < 15; i++) {
            ZonedDateTime t = now.plusHours(3L * i + 1);
            sb.append("<hour").append(i).append(">\n");
            element(sb, "date", YMD.format(t));
            element(sb, "hour", String.format(Locale.ROOT, "%02d", t.getHour()));
            element(sb, "wx", KW_ICON[c.sky(t).ordinal()]);
            element(sb, "temp", c.temp(t));
            element(sb, "wdir", c.windDegrees(t));
            element(sb, "wspd", StubCity.round1(c.windKmh(t) / 3.6));
            element(sb, "prec", StubCity.precipMm(c.pop(t)));
            element(sb, "pop", c.pop(t));
            sb.append("</hour").append(i).append(">\n");
        }
        return sb.append("</hourly>\n</weather>\n");
    }

    // ---------------------------------------------------------------- JSON and XML writing

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(first ? "" : ",");
                writeJson(sb, e.getKey());
                sb.append(':');
                writeJson(sb, e.getValue());
                first = false;
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) value) {
                sb.append(first ? "" : ",");
                writeJson(sb, o);
                first = false;
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }

    private static void element(StringBuilder sb, String tag, Object value) {
        sb.append('<').append(tag).append('>').append(escape(String.valueOf(value))).append("</").append(tag).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
