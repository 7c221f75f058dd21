/*
 * Stand-in for the device framework's com.lge.os.Build: the UI release and the operator the
 * framework reports on its own devices. Only the members this project reads.
 */
package com.lge.os;

public class Build {

    public static class LGUI_VERSION {
        /**
         * 4 is the lowest release the code handles with the app's own theme and layouts. Below 4
         * it sets the framework's theme, and from 90 on its list rows read framework drawables.
         */
        public static final int RELEASE = 4;
    }

    public static class CA_TARGET {
        /** No operator customisation: the operator-specific framework arrays are not found. */
        public static final String OPERATOR = "OPEN";
    }
}
