/*
 * Checks MyTripsActivity for a signed-in user who owns two trips, one and four days ahead, while
 * another user owns a trip between them. The list must show only the user's two trips, newest
 * first. Delete must remove the chosen trip on the server, and update must move a trip's time
 * within the same day.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyTripsTest extends BackendTest {

    String earlier;
    String later;
    MyTripsActivity activity;
    ListView list;

    @Before
    public void twoTripsOfTheUserAndOneOfAnother() throws Exception {
        // signIn makes this the SDK's current user and sets both prefs.
        String me = signIn("Meera Nair", "9000000001").getObjectId();
        earlier = trip("Meera N.", me, daysFromNow(1, 7, 0), HOME_LATITUDE, HOME_LONGITUDE, null);
        later = trip("Meera N.", me, daysFromNow(4, 18, 30), HOME_LATITUDE, HOME_LONGITUDE, null);
        String john = user("John Smith", "9811112222").getString("objectId");
        // The other user's trip sits between the two, which shows the list filters by creator.
        trip("John Smith", john, daysFromNow(2, 9, 0), HOME_LATITUDE, HOME_LONGITUDE, null);

        activity = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // The adapter is only set once the query returns.
        waitUntil(() -> list.getAdapter() != null);
    }

    @Test
    public void listsTheUsersTripsNewestFirst() {
        assertEquals(2, list.getAdapter().getCount());
        // Items are the Date.toString of trip times, so the expected values are rebuilt with
        // daysFromNow.
        assertEquals(daysFromNow(4, 18, 30).toString(), list.getAdapter().getItem(0));
        assertEquals(daysFromNow(1, 7, 0).toString(), list.getAdapter().getItem(1));
    }

    @Test
    public void deleteRemovesTheTripOnTheServerAndFromTheList() throws Exception {
        // Position 0 is the later trip, and the positive button deletes it.
        choose(0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Trip deleted successfully".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray trips = trips();
        // Two trips are left, the earlier one and the other user's trip on day two; sorted by
        // time, the earlier one is index 0.
        assertEquals(2, trips.length());
        assertEquals(earlier, trips.getJSONObject(0).getString("objectId"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void updateMovesTheTimeOnTheSameDay() throws Exception {
        // Position 1 is the earlier trip, and the neutral button opens the update dialog.
        choose(1, DialogInterface.BUTTON_NEUTRAL);
        Dialog update = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) update.findViewById(R.id.pickupTimePicker);
        picker.setCurrentHour(5);
        picker.setCurrentMinute(50);
        update.findViewById(R.id.updateTripButton).performClick();
        waitUntil(() -> "Trip updated successfully".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray trips = trips();
        assertEquals(earlier, trips.getJSONObject(0).getString("objectId"));
        // Still day one, now 05:50, compared as the UTC ISO string the server returns.
        assertEquals(iso(daysFromNow(1, 5, 50)), trips.getJSONObject(0).getJSONObject("time").getString("iso"));
    }

    private void choose(int position, int button) {
        // The item click opens the alert, and idle runs whatever the button click posted.
        shadowOf(list).performItemClick(position);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
