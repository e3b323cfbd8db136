/*
 * Drives MainActivity under Robolectric with native graphics. The first test prints the start
 * screen's texts and renders the screen to a PNG. With the permission granted, a faked GPS fix and
 * a set geocoder answer, Find trips must start TripsThisWeek with the right extras; without a fix,
 * it must show the error fragment. The last test opens My trips while logged out, clicks the
 * Facebook button in the dialog, and waits for MyTripsActivity and the login pref.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import in.alnovio.nextdayflight.Utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Native graphics mode makes screen.draw produce real pixels for the saved PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends BackendTest {

    /** Also the README's start command: prints the start screen's texts and saves it as a PNG. */
    @Test
    public void startScreenShowsPickupTimeAndFindTrips() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Gathers the visible texts, including the button's label.
        collectTexts(screen, texts);
        System.out.println("Start screen: " + texts);
        assertTrue(texts.contains("Find trips"));

        // The bitmap takes the decor view's size as laid out by setup.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + png.getAbsolutePath());
    }

    @Test
    public void findTripsOpensTripsThisWeekAtTheDeviceLocation() throws Exception {
        // Granted first; without it, findTrips would only request the permission and return.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider has to be enabled so that getProviders(true) lists it and its last-known
        // fix is found.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setLocality("Bengaluru");
        address.setAddressLine(0, "12 MG Road, Bengaluru");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets what the activity's own geocoder returns for any location.
        shadowOf(activity.geocoder).setFromLocation(Arrays.asList(address));
        TimePicker picker = (TimePicker) activity.findViewById(R.id.pickupTimePicker);
        // 7:45 should arrive in the intent as the strings "7" and "45".
        picker.setCurrentHour(7);
        picker.setCurrentMinute(45);
        activity.findViewById(R.id.findTripsButton).performClick();
        // The lookup runs on a worker thread, so the looper is pumped until the start intent
        // appears.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripsThisWeek.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("hour"));
        assertEquals("45", started.getStringExtra("minute"));
        assertEquals(12.9716, started.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(77.5946, started.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Bengaluru", started.getStringExtra("city"));
        assertEquals("12 MG Road, Bengaluru", started.getStringExtra("pickupLoc"));
    }

    @Test
    public void findTripsWithoutALocationShowsTheError() throws Exception {
        // The permission is granted but no fix is set, so location stays null and the geocoder is
        // never called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.findTripsButton).performClick();
        // error_text exists only once the error fragment's view is attached.
        waitUntil(() -> activity.findViewById(R.id.error_text) != null);

        TextView error = (TextView) activity.findViewById(R.id.error_text);
        assertEquals("Unable to fetch location. Please check settings", error.getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void myTripsWhileLoggedOutLogsInWithFacebookThenOpensMyTrips() throws Exception {
        Session.setProfile(new GraphUser("4242", "Asha Rao", "asha@example.com"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric starts each test with empty prefs, so isLoggedIn is false and the login
        // dialog path is taken.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_my_trips));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.loginFbButton).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MyTripsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The start comes from the bus callback; the test then also waits for the dialog to close.
        waitUntil(() -> !dialog.isShowing());
        assertTrue(Util.getSharedPrefBool("isLoggedIn", app));
    }

    /**
     * Walks the view tree depth-first and keeps the text of shown TextViews only; buttons count,
     * since Button extends TextView.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
