/*
 * Covers sign-up and number verification on a device with an Indian SIM and a +91 line number.
 * LoginActivity logs in with Facebook and saves the name and picture, then accepts only the
 * device's own number. TripsThisWeek's create button and dialogs ask for a login or the number,
 * and a failed save leaves the number dialog open for another try. Results are read back from the
 * server using the signed-in user's objectId.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.parse.ParseUser;

import in.alnovio.nextdayflight.Utils.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends BackendTest {

    @Before
    public void deviceWithAnIndianSim() {
        // Lets the app read the line number set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("in");
        // Only 9876543210 matches the device, so 9123456789 fails, while 98765 43210 passes spaces
        // and all.
        shadowOf(telephony).setLine1Number("+919876543210");
    }

    @Test
    public void signUpLogsInWithFacebookThenVerifiesTheDevicesNumber() throws Exception {
        Session.setProfile(new GraphUser("5151", "Ravi Kumar", "ravi@example.com"));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Verify stays disabled until the login step is done.
        assertFalse(activity.findViewById(R.id.mobileVerifyButton).isEnabled());

        activity.findViewById(R.id.loginFbButton).performClick();
        waitUntil(() -> Util.getSharedPrefBool("isLoggedIn", app));
        JSONObject saved = savedUser();
        assertEquals("Ravi Kumar", saved.getString("name"));
        // The picture URL is built from the Facebook id in the profile, 5151.
        assertEquals("https://graph.facebook.com/5151/picture?type=large", saved.getString("profile_pic_url"));
        assertTrue(activity.findViewById(R.id.mobileVerifyButton).isEnabled());

        EditText number = (EditText) activity.findViewById(R.id.phoneNumbTv);
        number.setText("9123456789");
        activity.findViewById(R.id.mobileVerifyButton).performClick();
        // Asserted without waiting, so a mismatched number is rejected synchronously.
        assertEquals("Number verification FAILED, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(Util.getSharedPrefBool("isNumberVerified", app));

        number.setText("98765 43210");
        activity.findViewById(R.id.mobileVerifyButton).performClick();
        waitUntil(activity::isFinishing);
        assertTrue(Util.getSharedPrefBool("isNumberVerified", app));
        // The number pref keeps the text as typed, spaces included, while the server holds the
        // digits as a long.
        assertEquals("98765 43210", Util.getNumberPrefStr("cNum", app));
        saved = savedUser();
        assertEquals(9876543210L, saved.getLong("phone_number"));
    }

    @Test
    public void reopenedAfterBothStepsTheScreenCloses() {
        // With both flags set before setup, LoginActivity finishes at once.
        Util.setSharePref("isLoggedIn", true, app);
        Util.setSharePref("isNumberVerified", true, app);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createTripAsksForTheNumberFirstAndGoesOnOnceItIsVerified() throws Exception {
        signIn("Ravi Kumar", null);
        // Logged in but not verified, so create trip must open the number dialog.
        Util.setSharePref("isNumberVerified", false, app);
        TripsThisWeek activity = openTripsThisWeek();
        activity.findViewById(R.id.createTripButton).performClick();
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        // The country code shown matches the Indian SIM set in the @Before method.
        assertEquals("+91", ((TextView) numberDialog.findViewById(R.id.country_code_tv)).getText().toString());

        EditText number = (EditText) numberDialog.findViewById(R.id.ph_et);
        // Nine digits are rejected with a toast; the ten-digit number below is accepted.
        number.setText("987654321");
        numberDialog.findViewById(R.id.verifybutton).performClick();
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());

        number.setText("9876543210");
        numberDialog.findViewById(R.id.verifybutton).performClick();
        // After verification the create-trip dialog, with its date picker, becomes the latest
        // dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pickupDatePicker) != null);
        assertTrue(Util.getSharedPrefBool("isNumberVerified", app));
        assertEquals(9876543210L, savedUser()
                .getLong("phone_number"));
    }

    @Test
    public void createTripWhileLoggedOutLogsInWithFacebook() throws Exception {
        // This profile has no email.
        Session.setProfile(new GraphUser("6161", "Nisha Iyer", null));
        TripsThisWeek activity = openTripsThisWeek();
        activity.findViewById(R.id.createTripButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.loginFbButton).performClick();
        waitUntil(() -> "Login successful".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(Util.getSharedPrefBool("isLoggedIn", app));
        assertEquals("Nisha Iyer", savedUser()
                .getString("name"));
    }

    @Test
    public void tripsThisWeekDialogsLogInWithFacebookAndVerifyTheNumber() throws Exception {
        Session.setProfile(new GraphUser("7171", "Arun Das", null));
        TripsThisWeek activity = openTripsThisWeek();
        // Calls the dialogs directly instead of through buttons.
        activity.showFbLoginDialog();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.loginFbButton).performClick();
        waitUntil(() -> !login.isShowing());
        assertTrue(Util.getSharedPrefBool("isLoggedIn", app));

        activity.showNumVerifyDialog();
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.ph_et)).setText("9876543210");
        numberDialog.findViewById(R.id.verifybutton).performClick();
        waitUntil(() -> !numberDialog.isShowing());
        assertTrue(Util.getSharedPrefBool("isNumberVerified", app));
        JSONObject saved = savedUser();
        assertEquals("Arun Das", saved.getString("name"));
        assertEquals(9876543210L, saved.getLong("phone_number"));
    }

    @Test
    public void aNumberThatCannotBeSavedCanBeVerifiedAgain() throws Exception {
        signIn("Ravi Kumar", null);
        TripsThisWeek activity = openTripsThisWeek();
        // Purging the sessions invalidates the signed-in user's session token, so saving the
        // number fails on the server.
        rest("DELETE", "purge/_Session", null);
        activity.showNumVerifyDialog();
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.ph_et)).setText("9876543210");
        numberDialog.findViewById(R.id.verifybutton).performClick();
        waitUntil(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays open with its button and field enabled, ready for another try.
        assertTrue(numberDialog.isShowing());
        assertTrue(numberDialog.findViewById(R.id.verifybutton).isEnabled());
        assertTrue(numberDialog.findViewById(R.id.ph_et).isEnabled());
    }

    /** The signed-in user as the server holds it. */
    private static JSONObject savedUser() throws Exception {
        // Reads the user from the server with the master key, not the SDK's cached copy.
        return rest("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
    }
}
