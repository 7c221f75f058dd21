/*
 * Translates an icon code, given as a decimal string, from one of three source numbering schemes
 * into a shared output code, which is also returned as a string. Each scheme has its own group of
 * static integer lists. The matching convert method pairs every list in its group with one output
 * code in a freshly built HashMap, searches the lists for the parsed input, and returns the paired
 * code, or "1" when nothing matches. The three methods only read these lists and keep no other
 * shared state, so they can be called in any order.
 */
package com.lge.sizechangable.weather.platform.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WeatherIconManager {
    /**
     * K-prefixed lists feed only convertIconFromKWToLG. No code appears in two of them, so each
     * input matches at most one output whatever the HashMap iteration order; putting one code into
     * two lists of this family would make the result depend on that order.
     */
    private static ArrayList<Integer> sKClearDay = new ArrayList<Integer>(Arrays.asList(1, 101));
    private static ArrayList<Integer> sKPartialDay = new ArrayList<Integer>(Arrays.asList(2, 3, 5, 6, 102, 103, 105, 106));
    private static ArrayList<Integer> sKCloudyLight = new ArrayList<Integer>(Arrays.asList(4));
    private static ArrayList<Integer> sKRain = new ArrayList<Integer>(Arrays.asList(7, 8, 9, 10, 11, 12, 13, 14));
    private static ArrayList<Integer> sKRainSunny = new ArrayList<Integer>(Arrays.asList(15, 16, 17));
    private static ArrayList<Integer> sKSnowy = new ArrayList<Integer>(Arrays.asList(18, 19, 20, 21, 22));
    private static ArrayList<Integer> sKSnowySunny = new ArrayList<Integer>(Arrays.asList(23, 24, 25));
    private static ArrayList<Integer> sKSnowyRain = new ArrayList<Integer>(Arrays.asList(26, 27, 28, 31, 32, 33));
    private static ArrayList<Integer> sKSnowyIce = new ArrayList<Integer>(Arrays.asList(29, 30, 34, 35));
    private static ArrayList<Integer> sKSnowyRainSunny = new ArrayList<Integer>(Arrays.asList(36, 37, 38));
    private static ArrayList<Integer> sKThunder = new ArrayList<Integer>(Arrays.asList(39));
    private static ArrayList<Integer> sKCloudyDark = new ArrayList<Integer>(Arrays.asList(40));
    /**
     * A-prefixed lists feed only convertIconFromAWToLG and are disjoint in the same way. Several
     * of them share output codes with the K family: for example, sAClearDay and sKClearDay both
     * map to 1.
     */
    private static ArrayList<Integer> sAClearDay = new ArrayList<Integer>(Arrays.asList(1, 2, 33, 34));
    private static ArrayList<Integer> sAHot = new ArrayList<Integer>(Arrays.asList(30));
    private static ArrayList<Integer> sAPartialDay = new ArrayList<Integer>(Arrays.asList(3, 4, 5, 35, 36, 38));
    private static ArrayList<Integer> sACloudyLight = new ArrayList<Integer>(Arrays.asList(6, 7));
    private static ArrayList<Integer> sACloudyDark = new ArrayList<Integer>(Arrays.asList(8, 11, 37));
    private static ArrayList<Integer> sAWindy = new ArrayList<Integer>(Arrays.asList(32));
    private static ArrayList<Integer> sARain = new ArrayList<Integer>(Arrays.asList(12, 39, 14, 18, 40, 13));
    private static ArrayList<Integer> sASnowy = new ArrayList<Integer>(Arrays.asList(19, 21, 22, 24, 25));
    private static ArrayList<Integer> sACold = new ArrayList<Integer>(Arrays.asList(31));
    private static ArrayList<Integer> sASnowyIce = new ArrayList<Integer>(Arrays.asList(26, 29, 44, 43, 23, 20));
    private static ArrayList<Integer> sAThunder = new ArrayList<Integer>(Arrays.asList(15, 16, 17, 41, 42));
    /**
     * W-prefixed lists feed only convertIconFromWNToLG and are likewise disjoint, so list order
     * inside each one has no effect on the result.
     */
    private static ArrayList<Integer> sWClearDay = new ArrayList<Integer>(Arrays.asList(100, 123, 124, 130, 131, 500, 600));
    private static ArrayList<Integer> sWHot = new ArrayList<Integer>(Arrays.asList(550));
    private static ArrayList<Integer> sWCloudyLight = new ArrayList<Integer>(Arrays.asList(200, 209, 231));
    private static ArrayList<Integer> sWPartialDay = new ArrayList<Integer>(Arrays.asList(101, 132, 110, 111, 201, 223, 210, 211, 552, 562, 572, 582));
    private static ArrayList<Integer> sWRain = new ArrayList<Integer>(Arrays.asList(202, 203, 206, 207, 208, 220, 221, 240, 212, 213, 214, 218, 219, 222, 224,
            225, 226, 227, 302, 313, 317, 321, 872, 882, 852, 862, 300, 304, 306, 308, 328, 329, 350, 850, 873, 883, 853, 863, 865));
    private static ArrayList<Integer> sWRainSunny = new ArrayList<Integer>(Arrays.asList(102, 103, 106, 107, 108, 120, 121, 140, 112, 113, 114, 118, 119, 122,
            125, 126, 127, 128, 129, 301, 311, 316, 320, 323, 324, 325, 871, 881, 851, 861, 553, 558, 563, 568, 573, 583, 855));
    private static ArrayList<Integer> sWSnowy = new ArrayList<Integer>(Arrays.asList(340, 400, 405, 406, 407, 425, 426, 427, 450, 204, 205, 250, 260, 270, 215,
            281, 216, 217, 228, 229, 230, 402, 371, 413, 421, 430));
    private static ArrayList<Integer> sWSnowyRain = new ArrayList<Integer>(Arrays.asList(303, 309, 322, 314, 315, 326, 327, 403, 409, 414, 422, 423, 424, 874, 884, 854, 864));
    private static ArrayList<Integer> sWSnowySunny = new ArrayList<Integer>(Arrays.asList(104, 105, 160, 170, 115, 116, 117, 181, 401, 361, 411, 420));
    private static ArrayList<Integer> sWThunder = new ArrayList<Integer>(Arrays.asList(800));

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private WeatherIconManager() {

    }

    public static String convertIconFromKWToLG(String cpIcon) {
        // Fallback for a parsed code found in no list: for example, "41" is in no K list and
        // yields "1".
        int type = 1;
        // Rebuilt on every call. It is never looked up by key; the loop below walks every list
        // linearly.
        HashMap<ArrayList<Integer>, Integer> map = new HashMap<ArrayList<Integer>, Integer>();

        map.put(sKClearDay, 1);
        map.put(sKPartialDay, 4);
        map.put(sKCloudyLight, 7);
        map.put(sKRain, 9);
        map.put(sKRainSunny, 12);
        map.put(sKSnowy, 11);
        map.put(sKSnowySunny, 13);
        map.put(sKSnowyRain, 10);
        map.put(sKSnowyIce, 15);
        map.put(sKSnowyRainSunny, 14);
        map.put(sKThunder, 17);
        map.put(sKCloudyDark, 6);

        // Key order is unspecified, which is harmless only while the lists stay disjoint. For
        // example, "102" is found in sKPartialDay and returns "4".
        for (ArrayList<Integer> key : map.keySet()) {
            for (int i = 0; i < key.size(); i++) {
                // cpIcon is re-parsed on every comparison, so a null or non-numeric string,
                // including one with surrounding spaces, throws NumberFormatException at the first
                // check. The int result unboxes the Integer element, so the comparison is by
                // value.
                if (Integer.parseInt(cpIcon) == key.get(i)) {
                    return Integer.toString(map.get(key));
                }
            }
        }

        return Integer.toString(type);
    }

    public static String convertIconFromAWToLG(String cpIcon) {
        // Same fallback: for example, "10" is in no A list and returns "1".
        int type = 1;
        HashMap<ArrayList<Integer>, Integer> map = new HashMap<ArrayList<Integer>, Integer>();

        map.put(sAClearDay, 1);
        map.put(sAHot, 2);
        map.put(sAPartialDay, 4);
        map.put(sACloudyLight, 7);
        map.put(sACloudyDark, 6);
        map.put(sAWindy, 8);
        map.put(sARain, 9);
        map.put(sASnowy, 11);
        map.put(sACold, 16);
        map.put(sASnowyIce, 15);
        map.put(sAThunder, 17);

        // For example, "30" is found only in sAHot and returns "2", while "31" is in sACold and
        // returns "16".
        for (ArrayList<Integer> key : map.keySet()) {
            for (int i = 0; i < key.size(); i++) {
                if (Integer.parseInt(cpIcon) == key.get(i)) {
                    return Integer.toString(map.get(key));
                }
            }
        }
        return Integer.toString(type);
    }

    public static String convertIconFromWNToLG(String cpIcon) {
        // Default for unmatched codes; sWHot's "550" instead returns "2".
        int type = 1;
        HashMap<ArrayList<Integer>, Integer> map = new HashMap<ArrayList<Integer>, Integer>();

        map.put(sWClearDay, 1);
        map.put(sWHot, 2);
        map.put(sWCloudyLight, 7);
        map.put(sWPartialDay, 4);
        map.put(sWRain, 9);
        map.put(sWRainSunny, 12);
        map.put(sWSnowy, 11);
        map.put(sWSnowyRain, 10);
        map.put(sWSnowySunny, 13);
        map.put(sWThunder, 17);

        // For example, "865" is found in sWRain and returns "9", and "800" in sWThunder returns
        // "17".
        for (ArrayList<Integer> key : map.keySet()) {
            for (int i = 0; i < key.size(); i++) {
                if (Integer.parseInt(cpIcon) == key.get(i)) {
                    return Integer.toString(map.get(key));
                }
            }
        }

        // Also reached for values that fall in gaps between listed codes, such as "900", which is
        // in no W list.
        return Integer.toString(type);
    }

}
