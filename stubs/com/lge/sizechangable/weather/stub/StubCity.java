/*
 * Stand-in for the three weather providers' servers (see WeatherServerStub): the city table they
 * all share and the weather model. Each city has one id for every provider. The weather is worked
 * out from the city's latitude, longitude and time zone and from the date and hour, so the same
 * city and hour always give the same answer.
 */
package com.lge.sizechangable.weather.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class StubCity {

    enum Sky {
        CLEAR, PARTLY, CLOUDY, RAIN, SNOW, THUNDER
    }

    /** code, English name, Korean name, AccuWeather region id, region name */
    private static final String[][] COUNTRIES = {
            country("KR", "South Korea", "대한민국", "ASI", "Asia"),
            country("AU", "Australia", "오스트레일리아", "OCN", "Oceania"),
            country("US", "United States", "미국", "NAM", "North America"),
            country("GB", "United Kingdom", "영국", "EUR", "Europe"),
            country("JP", "Japan", "일본", "ASI", "Asia"),
    };

    /**
     * The district is the level between the admin area and the city; it equals the name when
     * there is no such level.
     */
    static final List<StubCity> ALL = Arrays.asList(
            city("10101", "Jongno-gu", "종로구", "Jongno-gu", "종로구", "11", "Seoul", "서울특별시", "KR", 37.5735, 126.9788, "Asia/Seoul"),
            city("10102", "Gangnam-gu", "강남구", "Gangnam-gu", "강남구", "11", "Seoul", "서울특별시", "KR", 37.5172, 127.0473, "Asia/Seoul"),
            city("10201", "Haeundae-gu", "해운대구", "Haeundae-gu", "해운대구", "26", "Busan", "부산광역시", "KR", 35.1631, 129.1635, "Asia/Seoul"),
            city("10202", "Busanjin-gu", "부산진구", "Busanjin-gu", "부산진구", "26", "Busan", "부산광역시", "KR", 35.1629, 129.0531, "Asia/Seoul"),
            city("10301", "Namdong-gu", "남동구", "Namdong-gu", "남동구", "28", "Incheon", "인천광역시", "KR", 37.4473, 126.7314, "Asia/Seoul"),
            city("10401", "Jangan-gu", "장안구", "Suwon-si", "수원시", "41", "Gyeonggi-do", "경기도", "KR", 37.3040, 127.0107, "Asia/Seoul"),
            city("10402", "Paldal-gu", "팔달구", "Suwon-si", "수원시", "41", "Gyeonggi-do", "경기도", "KR", 37.2828, 127.0198, "Asia/Seoul"),
            city("10403", "Seongnam-si", "성남시", "Seongnam-si", "성남시", "41", "Gyeonggi-do", "경기도", "KR", 37.4200, 127.1267, "Asia/Seoul"),
            city("10501", "Jeju-si", "제주시", "Jeju-si", "제주시", "50", "Jeju-do", "제주특별자치도", "KR", 33.4996, 126.5312, "Asia/Seoul"),
            city("20101", "Sydney", "시드니", "Sydney", "시드니", "NSW", "New South Wales", "뉴사우스웨일스", "AU", -33.8688, 151.2093, "Australia/Sydney"),
            city("20102", "Melbourne", "멜버른", "Melbourne", "멜버른", "VIC", "Victoria", "빅토리아", "AU", -37.8136, 144.9631, "Australia/Melbourne"),
            city("20103", "Brisbane", "브리즈번", "Brisbane", "브리즈번", "QLD", "Queensland", "퀸즐랜드", "AU", -27.4698, 153.0251, "Australia/Brisbane"),
            city("20104", "Perth", "퍼스", "Perth", "퍼스", "WA", "Western Australia", "웨스턴오스트레일리아", "AU", -31.9523, 115.8613, "Australia/Perth"),
            city("20105", "Adelaide", "애들레이드", "Adelaide", "애들레이드", "SA", "South Australia", "사우스오스트레일리아", "AU", -34.9285, 138.6007, "Australia/Adelaide"),
            city("30101", "New York", "뉴욕", "New York", "뉴욕", "NY", "New York", "뉴욕 주", "US", 40.7128, -74.0060, "America/New_York"),
            city("30102", "Los Angeles", "로스앤젤레스", "Los Angeles", "로스앤젤레스", "CA", "California", "캘리포니아", "US", 34.0522, -118.2437, "America/Los_Angeles"),
            city("40101", "London", "런던", "London", "런던", "ENG", "England", "잉글랜드", "GB", 51.5074, -0.1278, "Europe/London"),
            city("50101", "Tokyo", "도쿄", "Tokyo", "도쿄", "13", "Tokyo", "도쿄도", "JP", 35.6762, 139.6503, "Asia/Tokyo"));

    final String id;
    final String nameEn;
    final String nameKo;
    final String districtEn;
    final String districtKo;
    final String adminId;
    final String adminEn;
    final String adminKo;
    final String country;
    final String countryEn;
    final String countryKo;
    final String region;
    final String regionName;
    final double lat;
    final double lon;
    final ZoneId zone;

    private StubCity(String[] v, double lat, double lon, String zone) {
        id = v[0];
        nameEn = v[1];
        nameKo = v[2];
        districtEn = v[3];
        districtKo = v[4];
        adminId = v[5];
        adminEn = v[6];
        adminKo = v[7];
        country = v[8];
        String[] c = Arrays.stream(COUNTRIES).filter(e -> e[0].equals(v[8])).findFirst().get();
        countryEn = c[1];
        countryKo = c[2];
        region = c[3];
        regionName = c[4];
        this.lat = lat;
        this.lon = lon;
        this.zone = ZoneId.of(zone);
    }

    private static String[] country(String... v) {
        return v;
    }

    private static StubCity city(String id, String nameEn, String nameKo, String districtEn, String districtKo,
            String adminId, String adminEn, String adminKo, String country, double lat, double lon, String zone) {
        return new StubCity(new String[] {
                id, nameEn, nameKo, districtEn, districtKo, adminId, adminEn, adminKo, country
        }, lat, lon, zone);
    }

    String name(boolean ko) {
        return ko ? nameKo : nameEn;
    }

    String district(boolean ko) {
        return ko ? districtKo : districtEn;
    }

    String admin(boolean ko) {
        return ko ? adminKo : adminEn;
    }

    String countryName(boolean ko) {
        return ko ? countryKo : countryEn;
    }

    boolean hasDistrict() {
        return !nameEn.equals(districtEn);
    }

    static StubCity byId(String id) {
        for (StubCity c : ALL) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Cities sorted by distance from the point, nearest first. */
    static List<StubCity> nearest(double lat, double lon) {
        List<StubCity> list = new ArrayList<>(ALL);
        list.sort(Comparator.comparingDouble(c -> c.distanceKm(lat, lon)));
        return list;
    }

    double distanceKm(double lat2, double lon2) {
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Cities whose name, district or admin area, in English or Korean, equals the query (exact) or
     * has a word starting with it (partial). Case is ignored.
     */
    static List<StubCity> search(String query, boolean exact) {
        List<StubCity> result = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return result;
        }
        for (StubCity c : ALL) {
            for (String n : new String[] { c.nameEn, c.nameKo, c.districtEn, c.districtKo, c.adminEn, c.adminKo }) {
                String name = n.toLowerCase(Locale.ROOT);
                if (exact ? name.equals(q) : (name.startsWith(q) || name.contains(" " + q) || name.contains("-" + q))) {
                    result.add(c);
                    break;
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- weather model

    /** The current hour in the city. */
    ZonedDateTime thisHour() {
        return ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS);
    }

    double offsetHours(ZonedDateTime t) {
        return t.getOffset().getTotalSeconds() / 3600.0;
    }

    boolean isDst(ZonedDateTime t) {
        return zone.getRules().isDaylightSavings(t.toInstant());
    }

    /** Mean of the day: colder away from the equator, coldest mid-January in the north, mid-July in the south. */
    double dayMean(LocalDate d) {
        double annual = 28 - 0.4 * Math.abs(lat);
        double amplitude = 4 + 0.12 * Math.abs(lat);
        double season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.0);
        double weather = 2.5 * Math.sin(d.toEpochDay() * 1.3 + Math.floorMod(id.hashCode(), 100));
        return annual + (lat >= 0 ? -amplitude : amplitude) * season + weather;
    }

    double maxTemp(LocalDate d) {
        return round1(dayMean(d) + 4);
    }

    double minTemp(LocalDate d) {
        return round1(dayMean(d) - 4);
    }

    /** Lowest at 03:00 and highest at 15:00 local time. */
    double temp(ZonedDateTime t) {
        return round1(dayMean(t.toLocalDate()) + 4 * Math.sin(2 * Math.PI * (t.getHour() - 9) / 24.0));
    }

    /** Probability of precipitation in percent, one value for each six-hour block of a day. */
    int pop(LocalDate d, int hour) {
        int[] values = { 0, 0, 10, 10, 20, 30, 40, 60, 80, 90 };
        return values[noise(d.toEpochDay(), hour / 6, values.length)];
    }

    int pop(ZonedDateTime t) {
        return pop(t.toLocalDate(), t.getHour());
    }

    int dayPop(LocalDate d) {
        return Math.max(pop(d, 6), pop(d, 12));
    }

    int nightPop(LocalDate d) {
        return pop(d, 18);
    }

    static Sky sky(int pop, double temp) {
        if (pop >= 70) {
            if (temp <= 1) {
                return Sky.SNOW;
            }
            return pop >= 90 && temp >= 20 ? Sky.THUNDER : Sky.RAIN;
        }
        if (pop >= 50) {
            return Sky.CLOUDY;
        }
        return pop >= 20 ? Sky.PARTLY : Sky.CLEAR;
    }

    Sky sky(ZonedDateTime t) {
        return sky(pop(t), temp(t));
    }

    /** Precipitation in mm for one hour. */
    static double precipMm(int pop) {
        return pop >= 70 ? (pop - 60) / 10.0 : 0;
    }

    int humidity(ZonedDateTime t) {
        return (int) Math.round(65 - 20 * Math.sin(2 * Math.PI * (t.getHour() - 9) / 24.0) + pop(t) / 10.0);
    }

    double windKmh(ZonedDateTime t) {
        return round1(5 + noise(t.toLocalDate().toEpochDay(), 100, 15) + 3 * Math.sin(2 * Math.PI * (t.getHour() - 8) / 24.0));
    }

    int windDegrees(ZonedDateTime t) {
        return (int) (noise(t.toLocalDate().toEpochDay(), 200, 16) * 22.5 + t.getHour() * 3) % 360;
    }

    double pressureHpa(ZonedDateTime t) {
        return round1(1013 - (pop(t) - 40) / 5.0);
    }

    double realFeel(ZonedDateTime t) {
        double temp = temp(t);
        return round1(temp > 25 ? temp + (humidity(t) - 40) / 10.0 : temp - windKmh(t) / 10.0);
    }

    private double declination(LocalDate d) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + d.getDayOfYear()) / 365.0);
    }

    /** Sunrise or sunset in local clock time, from the sun's declination on that date. */
    LocalTime sun(LocalDate d, boolean rise) {
        double cosW = -Math.tan(Math.toRadians(lat)) * Math.tan(declination(d));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 15.0;
        double offset = zone.getRules().getOffset(LocalDateTime.of(d, LocalTime.NOON)).getTotalSeconds() / 3600.0;
        double noon = 12 + offset - lon / 15.0;
        int minutes = (int) Math.round((rise ? noon - halfDay : noon + halfDay) * 60);
        minutes = Math.max(0, Math.min(24 * 60 - 1, minutes));
        return LocalTime.of(minutes / 60, minutes % 60);
    }

    boolean isDay(ZonedDateTime t) {
        LocalTime time = t.toLocalTime();
        return !time.isBefore(sun(t.toLocalDate(), true)) && time.isBefore(sun(t.toLocalDate(), false));
    }

    int uvIndex(ZonedDateTime t) {
        if (!isDay(t)) {
            return 0;
        }
        double rise = sun(t.toLocalDate(), true).toSecondOfDay();
        double set = sun(t.toLocalDate(), false).toSecondOfDay();
        double frac = (t.toLocalTime().toSecondOfDay() - rise) / (set - rise);
        double noonUv = 12 * Math.cos(Math.toRadians(lat) - declination(t.toLocalDate()));
        return (int) Math.max(0, Math.round(noonUv * Math.sin(Math.PI * frac) * (1 - pop(t) / 200.0)));
    }

    int pm10(ZonedDateTime t) {
        return 15 + noise(t.toLocalDate().toEpochDay(), 300 + t.getHour() / 6, 60);
    }

    int pm25(ZonedDateTime t) {
        return (int) Math.round(pm10(t) * 0.45);
    }

    int ozonePpb(ZonedDateTime t) {
        return (int) Math.round(30 + 15 * Math.sin(2 * Math.PI * (t.getHour() - 9) / 24.0));
    }

    double coPpm(ZonedDateTime t) {
        return round1(0.2 + pm10(t) / 150.0);
    }

    int so2Ppb(ZonedDateTime t) {
        return 2 + noise(t.toLocalDate().toEpochDay(), 400, 5);
    }

    int no2Ppb(ZonedDateTime t) {
        return 8 + noise(t.toLocalDate().toEpochDay(), 500 + t.getHour() / 6, 30);
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static double cToF(double c) {
        return c * 9 / 5 + 32;
    }

    /** A number in [0, mod) fixed by the city, a and b. */
    private int noise(long a, long b, int mod) {
        long x = id.hashCode() * 0x9E3779B97F4A7C15L + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        x *= 0x7FB5D329728EA185L;
        x ^= x >>> 27;
        return (int) Math.floorMod(x, (long) mod);
    }
}
