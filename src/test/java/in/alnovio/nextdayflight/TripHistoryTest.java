/*
 * Robolectric tests of the trip-history screen and the payment screen it opens. With no saved
 * preferences the history reads "No History" and the pay button is hidden. Once the number, name
 * and picture preferences are set, the screen shows the name and number, and the pay button starts
 * PayTm. PayTm, started on a device without the wallet app, shows a toast and finishes itself.
 */
package in.alnovio.nextdayflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import in.alnovio.nextdayflight.Utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TripHistoryTest extends BackendTest {

    @Test
    public void aFreshInstallHasNoHistory() {
        TripHistory activity = Robolectric.buildActivity(TripHistory.class).setup().get();
        assertEquals("No History", ((TextView) activity.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.paytmButton).getVisibility());
    }

    @Test
    public void showsTheLastPersonCalledAndPaysThroughPayTm() {
        Util.setNumberPref("number", "9811112222", app);
        Util.setNumberPref("nameUser", "John Smith", app);
        // An empty picture value still counts as history, because the name and number are set.
        Util.setNumberPref("namePic", "", app);
        TripHistory activity = Robolectric.buildActivity(TripHistory.class).setup().get();
        assertEquals("John Smith", ((TextView) activity.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("9811112222", ((TextView) activity.findViewById(R.id.numberTv)).getText().toString());

        activity.findViewById(R.id.paytmButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        assertEquals(PayTm.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payTmWithoutTheWalletAppSaysSoAndCloses() {
        PayTm activity = Robolectric.buildActivity(PayTm.class).setup().get();
        assertEquals("Please install the PayTm app to pay", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
