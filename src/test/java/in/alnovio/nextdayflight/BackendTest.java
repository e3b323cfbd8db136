/*
 * Gives every Robolectric test a Parse backend on localhost. Before each test the Trip, session
 * and user classes are purged over REST, and after it Parse's static state is torn down through
 * ParseReset. Helpers seed users and trips with master-key REST calls and sign a user in through
 * the SDK, setting the login and number prefs. Another helper builds TripsThisWeek with the extras
 * MainActivity sends, and waitUntil pumps the main looper until an asynchronous condition holds.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;
import com.parse.ParseUser;

import in.alnovio.nextdayflight.Utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app runs against the backend stand-ins that stubs/backend/start.sh
 * started; each test begins with no users and no trips, and seeds what it needs with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Base URL that rest prefixes to every path.
     */
    static final String PARSE = "http://localhost:1337/parse/";
    /**
     * The same home point is used for seeded trips and for the TripsThisWeek intent, so trips
     * seeded there lie at the search point.
     */
    static final double HOME_LATITUDE = 12.9716;
    static final double HOME_LONGITUDE = 77.5946;

    Application app;

    @Before
    public void startClean() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Empties each class before every test; any non-2xx answer fails the test through read.
        for (String className : new String[]{"Trip", "_Session", "_User"}) {
            rest("DELETE", "purge/" + className, null);
        }
    }

    @After
    public void resetParse() {
        // Runs after each test because Robolectric builds a new Application, and MainApplication
        // initializes Parse again for the next one.
        ParseReset.destroy();
    }

    /** A user with an account, signed in on this device through the real SDK. */
    ParseUser signIn(String name, String phone) throws Exception {
        // Creates the account over REST, then logs in through the SDK so that
        // ParseUser.getCurrentUser is set. The two prefs make the app treat the user as logged in
        // and number-verified.
        JSONObject user = user(name, phone);
        ParseUser signedIn = ParseUser.logIn(user.getString("username"), "secret");
        Util.setSharePref("isLoggedIn", true, app);
        Util.setSharePref("isNumberVerified", true, app);
        return signedIn;
    }

    JSONObject user(String name, String phone) throws Exception {
        // The username is the name with spaces turned into dots, so "A B" becomes "A.B"; every
        // account gets the password secret.
        JSONObject user = new JSONObject().put("username", name.replace(' ', '.')).put("password", "secret")
                .put("name", name).put("profile_pic_url", "http://localhost:1337/pic/" + name.replace(' ', '_'));
        if (phone != null) {
            // phone_number is stored as a number, so parseLong throws on anything but digits; a
            // null phone leaves the field out.
            user.put("phone_number", Long.parseLong(phone));
        }
        // Adds the server's objectId to the returned JSON so callers can point trips at that user.
        return user.put("objectId", rest("POST", "users", user).getString("objectId"));
    }

    /** Seeds a trip; creator is a user's objectId, or null for a trip whose creator has no account. */
    String trip(String creatorName, String creator, Date time, double latitude, double longitude,
                JSONObject tripData) throws Exception {
        // Date and GeoPoint go in Parse's REST typed-object form, and iso turns the time into UTC.
        JSONObject trip = new JSONObject().put("creator_name", creatorName)
                .put("time", new JSONObject().put("__type", "Date").put("iso", iso(time)))
                .put("creator_location", new JSONObject().put("__type", "GeoPoint")
                        .put("latitude", latitude).put("longitude", longitude))
                .put("profile_pic_url", "");
        // The creator becomes a _User pointer; with null, the trip has no creator_user at all.
        if (creator != null) {
            trip.put("creator_user", new JSONObject().put("__type", "Pointer").put("className", "_User")
                    .put("objectId", creator));
        }
        if (tripData != null) {
            trip.put("trip_data", tripData);
        }
        return rest("POST", "classes/Trip", trip).getString("objectId");
    }

    /** TripsThisWeek as MainActivity starts it, searched at 09:00 from the home point. */
    TripsThisWeek openTripsThisWeek() {
        // setup drives the activity through create, start and resume.
        return tripsThisWeek().setup().get();
    }

    ActivityController<TripsThisWeek> tripsThisWeek() {
        // Hour and minute are strings, the same form MainActivity puts in the intent.
        Intent intent = new Intent(app, TripsThisWeek.class).putExtra("hour", "9").putExtra("minute", "0")
                .putExtra("latitude", HOME_LATITUDE).putExtra("longitude", HOME_LONGITUDE)
                .putExtra("city", "Bengaluru").putExtra("pickupLoc", "12 MG Road, Bengaluru");
        return Robolectric.buildActivity(TripsThisWeek.class, intent);
    }

    /**
     * Local time with seconds and milliseconds zeroed, so daysFromNow(1, 7, 0) is tomorrow at
     * 07:00:00.000 and two calls in one test compare equal.
     */
    static Date daysFromNow(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    JSONArray trips() throws Exception {
        // Sorted by time ascending, so index 0 is the earliest trip.
        return rest("GET", "classes/Trip?order=time", null).getJSONArray("results");
    }

    static String iso(Date date) {
        // A literal Z with the UTC zone gives the millisecond ISO form used in Parse Date objects;
        // a new formatter is built on each call.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PARSE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        // The master key lets these calls read and write any class, whoever is signed in on the
        // device.
        connection.setRequestProperty("X-Parse-Master-Key", "standin-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String answer = read(connection);
        // An empty body becomes an empty JSONObject instead of a parse error.
        return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    static String read(HttpURLConnection connection) throws Exception {
        // Statuses of 400 and above read the error stream, then throw an AssertionError with the
        // URL and the body, so a failed seed or purge fails the test at once.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            if (connection.getResponseCode() >= 400) {
                throw new AssertionError(connection.getURL() + " answered " + text);
            }
            return text;
        }
    }

    /** Runs the main looper until the app's callbacks have made the condition true. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second limit; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the app");
            }
            // Runs queued main-looper work such as runOnUiThread posts and SDK callbacks, then
            // sleeps 20 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
