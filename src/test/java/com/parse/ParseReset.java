package com.parse;

/** Robolectric makes the Application again for every test: Parse's static state goes with it. */
public final class ParseReset {

    private ParseReset() {
    }

    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException noConnectivityNotifier) {
            // Robolectric grants no permission by itself, so the command cache started without a
            // connectivity notifier; reset the rest as destroy() does.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
