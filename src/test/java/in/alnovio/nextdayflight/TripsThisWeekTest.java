/*
 * Robolectric tests of the weekly trips screen, run against the backend that BackendTest gives.
 * Each test signs in, seeds users and trips, and opens the screen. It then uses waitUntil to wait
 * for the network results, which arrive asynchronously, before it checks card views, dialogs,
 * toasts, started intents, preferences or backend records. Private helpers find the card adapter,
 * click buttons on cards and dialogs, drive the date dialog and read what the feed endpoint
 * recorded. Cards load after the screen opens, so every helper that touches a card first waits for
 * a non-empty adapter.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.koushikdutta.ion.Ion;

import in.alnovio.nextdayflight.Utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripsThisWeekTest extends BackendTest {

    /** About 2 km north of the home point. */
    static final double NEAR_LATITUDE = HOME_LATITUDE + 0.018;

    @Test
    public void listsThisWeeksNearTripsEarliestFirstWithTheUsersOwnMarked() throws Exception {
        String me = signIn("Meera Nair", "9000000001").getObjectId();
        String john = user("John Smith", "9811112222").getString("objectId");
        trip("John Smith", john, daysFromNow(1, 10, 30), NEAR_LATITUDE, HOME_LONGITUDE, null);
        String mine = trip("Meera N.", me, daysFromNow(2, 8, 0), HOME_LATITUDE, HOME_LONGITUDE, null);
        // This trip is 0.18 degrees north, ten times the near offset and about 20 km away, so the
        // screen must leave it out.
        trip("Far Away", john, daysFromNow(1, 9, 0), HOME_LATITUDE + 0.18, HOME_LONGITUDE, null);
        // This trip is thirty days ahead, outside the week, so it must be left out too.
        trip("Next Month", john, daysFromNow(30, 9, 0), HOME_LATITUDE, HOME_LONGITUDE, null);

        TripsThisWeek activity = openTripsThisWeek();
        ListAdapter cards = cards(activity);
        // The adapter is held in a local variable so that the lambda can poll the same object
        // until the load fills it.
        waitUntil(() -> cards.getCount() > 0);

        // Two of the four seeded trips remain. They are ordered by date, so the trip on day 1
        // comes before the user's own trip on day 2.
        assertEquals(2, cards.getCount());
        // Passing a null convertView gives a newly built card, which the adapter fills from
        // scratch.
        View john1030 = cards.getView(0, null, null);
        // The creator name is cut to the first name and a surname initial, so "John Smith" becomes
        // "John S.".
        assertEquals("John S.", text(john1030, R.id.name));
        assertEquals(monthDay(daysFromNow(1, 10, 30)) + " 10:30", text(john1030, R.id.time));
        assertEquals("2.0 km away", text(john1030, R.id.distance));
        assertEquals("1 hr 30 mins later than you", text(john1030, R.id.diffTimeTextView));
        assertEquals(View.VISIBLE, john1030.findViewById(R.id.contactButton).getVisibility());
        View own = cards.getView(1, null, null);
        // The own card shows the trip's objectId, the value that trip() returned when it seeded
        // the trip.
        assertEquals(mine, text(own, R.id.myTripTextView));
        assertEquals(View.VISIBLE, own.findViewById(R.id.myTripTextView).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.contactButton).getVisibility());
        assertEquals("1 hr 0 mins before you", text(own, R.id.diffTimeTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.noTripTextView).getVisibility());
    }

    @Test
    public void withNoTripsNearbyTheNoTripsTextShows() throws Exception {
        signIn("Meera Nair", "9000000001");
        TripsThisWeek activity = openTripsThisWeek();
        waitUntil(() -> activity.findViewById(R.id.noTripTextView).getVisibility() == View.VISIBLE);
        // The empty-list text appears only after loading ends, so this count checks the settled
        // state and not the state before loading.
        assertEquals(0, cards(activity).getCount());
    }

    @Test
    public void createOnAFreeDateSavesATripAtThePickedTime() throws Exception {
        String me = signIn("Meera Nair", "9000000001").getObjectId();
        TripsThisWeek activity = openTripsThisWeek();
        // The time part of the date is zero because pickDate uses only the year, month and day.
        pickDate(activity, daysFromNow(3, 0, 0));
        // The create button exists only in the dialog the screen opens when the picked date has no
        // trip of the user's. Finding it needs a backend lookup, hence the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.createTripButton) != null);
        Dialog timeDialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) timeDialog.findViewById(R.id.pickupTimePicker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(15);
        timeDialog.findViewById(R.id.createTripButton).performClick();
        waitUntil(() -> "Trip created successfully".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray trips = trips();
        assertEquals(1, trips.length());
        JSONObject trip = trips.getJSONObject(0);
        // Only the first 16 characters are compared, the date, hour and minute, so seconds,
        // milliseconds and the zone suffix don't affect the result.
        assertEquals(iso(daysFromNow(3, 6, 15)).substring(0, 16), trip.getJSONObject("time").getString("iso").substring(0, 16));
        assertEquals("Meera N.", trip.getString("creator_name"));
        assertEquals(me, trip.getJSONObject("creator_user").getString("objectId"));
        // The saved location must match the home point to within 1e-9 degrees.
        assertEquals(HOME_LATITUDE, trip.getJSONObject("creator_location").getDouble("latitude"), 1e-9);
        assertEquals("http://localhost:1337/pic/Meera_Nair", trip.getString("profile_pic_url"));
    }

    @Test
    public void createOnADateWithTheUsersTripUpdatesThatTrip() throws Exception {
        String me = signIn("Meera Nair", "9000000001").getObjectId();
        String mine = trip("Meera N.", me, daysFromNow(3, 7, 0), HOME_LATITUDE, HOME_LONGITUDE, null);
        TripsThisWeek activity = openTripsThisWeek();
        pickDate(activity, daysFromNow(3, 0, 0));
        // The user already has a trip on the picked date, so the screen must offer the update
        // dialog, not the create dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.updateTripButton) != null);
        Dialog updateDialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) updateDialog.findViewById(R.id.pickupTimePicker);
        // The dialog is filled from the existing trip: its hour, 7, and its date written as
        // d/M/yyyy, without leading zeros.
        assertEquals(7, (int) picker.getCurrentHour());
        assertEquals(new SimpleDateFormat("d/M/yyyy").format(daysFromNow(3, 7, 0)),
                ((TextView) updateDialog.findViewById(R.id.dateTextView)).getText().toString());
        picker.setCurrentHour(8);
        picker.setCurrentMinute(45);
        updateDialog.findViewById(R.id.updateTripButton).performClick();
        waitUntil(() -> "Trip updated successfully".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray trips = trips();
        assertEquals(1, trips.length());
        // The objectId is the one seeded above, so the trip was changed in place and no second
        // trip was added.
        assertEquals(mine, trips.getJSONObject(0).getString("objectId"));
        assertEquals(iso(daysFromNow(3, 8, 45)).substring(0, 16),
                trips.getJSONObject(0).getJSONObject("time").getString("iso").substring(0, 16));
    }

    @Test
    public void callingACreatorWithAnAccountDialsTheirNumberAndKeepsThemInHistory() throws Exception {
        signIn("Meera Nair", "9000000001");
        String john = user("John Smith", "9811112222").getString("objectId");
        trip("John Smith", john, daysFromNow(1, 10, 30), NEAR_LATITUDE, HOME_LONGITUDE, null);
        TripsThisWeek activity = openTripsThisWeek();
        clickContactOnFirstCard(activity);
        clickCallInTheContactDialog();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9811112222", call.getDataString());
        // The call path stores the callee in the same preference keys that TripHistoryTest seeds,
        // which is how the history screen later shows the last person called.
        assertEquals("John Smith", Util.getNumberPrefStr("nameUser", app));
        assertEquals("http://localhost:1337/pic/John_Smith", Util.getNumberPrefStr("namePic", app));

        // The creator's account is deleted through REST, so the next lookup fails. The test then
        // expects the error toast, a closed dialog and no call.
        rest("DELETE", "users/" + john, null);
        clickContactOnFirstCard(activity);
        clickCallInTheContactDialog();
        waitUntil(() -> "Error: please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The queue is empty because the first call intent was removed above.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callingACreatorWithoutAnAccountDialsThePhoneOfTheTrip() throws Exception {
        signIn("Meera Nair", "9000000001");
        // A trip with no creator account gives its phone in the trip data's PersonPhone field.
        JSONObject tripData = new JSONObject().put("PersonPhone", "9988776655").put("creator_address", "Indiranagar");
        trip("Kiran Rao", null, daysFromNow(1, 11, 0), NEAR_LATITUDE, HOME_LONGITUDE, tripData);
        TripsThisWeek activity = openTripsThisWeek();
        clickContactOnFirstCard(activity);
        clickCallInTheContactDialog();

        // No wait is needed before this check, because the test expects the call to start when the
        // button is clicked, with no backend lookup.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9988776655", call.getDataString());
    }

    @Test
    public void contactingATripWithoutPhoneNotesTheRequestAtTheFeed() throws Exception {
        signIn("Meera Nair", "9000000001");
        // The PersonPhone value "NA" marks a trip without a phone, so the contact button files a
        // request instead of calling.
        JSONObject tripData = new JSONObject().put("PersonPhone", "NA").put("creator_address", "Indiranagar")
                .put("fb_profile", "https://facebook.com/kiran.rao").put("created_by", "Kiran Rao");
        String kiran = trip("Kiran Rao", null, daysFromNow(1, 11, 0), NEAR_LATITUDE, HOME_LONGITUDE, tripData);
        String asha = trip("Asha Menon", null, daysFromNow(1, 12, 0), NEAR_LATITUDE, HOME_LONGITUDE, null);
        TripsThisWeek activity = openTripsThisWeek();
        // With the network down, the request is not noted.
        Ion.getDefault(app).configure().proxy("localhost", 9);
        // The finally block removes the proxy even if the wait times out. Without it, every later
        // request in the test would still fail.
        try {
            clickContactOnFirstCard(activity);
            waitUntil(() -> "Error: please try again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Ion.getDefault(app).configure().disableProxy();
        }
        // The network is back, so the same click must now reach the feed.
        clickContactOnFirstCard(activity);
        // String.valueOf turns a missing toast into "null", so startsWith can't throw while the
        // wait polls.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Tripmate has noted your requirement"));

        JSONObject request = feedRequest(kiran);
        assertEquals("Kiran Rao", request.getString("creator_name"));
        assertEquals("https://facebook.com/kiran.rao", request.getString("cr_fb_link"));
        assertEquals("Meera Nair", request.getString("connector_name"));
        assertEquals("9000000001", request.getString("connector_phone"));
        // Only the day of the month is checked against the stored trip date.
        assertTrue(request.getString("trip_date").contains(String.valueOf(daysFromNow(1, 11, 0).getDate())));

        // A trip without trip data has no phone either.
        cards(activity).getView(1, null, null).findViewById(R.id.contactButton).performClick();
        // The second card is the 12:00 trip. No toast is checked for it, so the test polls the
        // feed until the request appears.
        waitUntil(() -> feedRequest(asha) != null);
        assertEquals("Asha Menon", feedRequest(asha).getString("creator_name"));
    }

    @Test
    public void dialogEventsReachOnlyTheCardThatAskedAndNoClosedScreen() throws Exception {
        signIn("Meera Nair", "9000000001");
        // The number is marked unverified, so contacting any card must send the user to the login
        // screen.
        Util.setSharePref("isNumberVerified", false, app);
        String john = user("John Smith", "9811112222").getString("objectId");
        trip("John Smith", john, daysFromNow(1, 10, 30), NEAR_LATITUDE, HOME_LONGITUDE, null);
        trip("Kiran Rao", null, daysFromNow(1, 11, 0), NEAR_LATITUDE, HOME_LONGITUDE, null);
        // The controller is kept so that the screen can be paused, stopped and destroyed later in
        // the test.
        ActivityController<TripsThisWeek> screen = tripsThisWeek().setup();
        TripsThisWeek activity = screen.get();
        clickContactOnFirstCard(activity);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Both cards listen on the bus, but exactly one more login start is expected: only the
        // card that opened the dialog reacts.
        MainApplication.bus.post(TripsThisWeekDialog.Callback.FOUNDTRIP_CONTACT);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the screen is destroyed, an ERROR event must show no toast, which shows that the
        // screen no longer handles bus events.
        screen.pause().stop().destroy();
        // The reset clears toasts from earlier steps, so the count below starts at zero.
        ShadowToast.reset();
        MainApplication.bus.post(TripsThisWeekDialog.Callback.ERROR);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** What the feed stand-in recorded for a trip, or null. */
    private static JSONObject feedRequest(String objectId) {
        // The feed endpoint returns one JSON object per line. The first line that contains the
        // objectId is parsed and returned, and null means no request was recorded yet, so
        // waitUntil keeps polling. Any read or parse error becomes an AssertionError, which fails
        // the test.
        try {
            HttpURLConnection feed = (HttpURLConnection) new URL("http://localhost:1337/feed/requests").openConnection();
            for (String line : read(feed).split("\n")) {
                if (line.contains(objectId)) {
                    return new JSONObject(line);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ListAdapter cards(TripsThisWeek activity) {
        return ((ListView) activity.findViewById(R.id.trips_card_list)).getAdapter();
    }

    /**
     * The card view is built fresh on each call, so clicks act through the card's own handlers.
     */
    private static void clickContactOnFirstCard(TripsThisWeek activity) throws Exception {
        ListAdapter cards = cards(activity);
        waitUntil(() -> cards.getCount() > 0);
        cards.getView(0, null, null).findViewById(R.id.contactButton).performClick();
    }

    /**
     * The contact dialog may open only after a network lookup, so the helper waits until the
     * latest dialog has a call button.
     */
    private static void clickCallInTheContactDialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.callButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.callButton).performClick();
    }

    /**
     * The date dialog opens synchronously on click, so the helper reads it at once. Calendar.MONTH
     * is zero-based, as updateDate expects.
     */
    private static void pickDate(TripsThisWeek activity, Date date) {
        activity.findViewById(R.id.createTripButton).performClick();
        Dialog dateDialog = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        ((DatePicker) dateDialog.findViewById(R.id.pickupDatePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dateDialog.findViewById(R.id.okButton).performClick();
    }

    /**
     * The month names are the exact abbreviations the cards show, including "July" and "Sept".
     * getMonth is zero-based, so September 5 gives "Sept 5".
     */
    private static String monthDay(Date date) {
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "July", "Aug", "Sept", "Oct", "Nov", "Dec"};
        return months[date.getMonth()] + " " + date.getDate();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
