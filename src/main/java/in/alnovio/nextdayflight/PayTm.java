package in.alnovio.nextdayflight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.alnovio.nextdayflight.Utils.Util;

/**
 * Hands the payment to the PayTm wallet app, which takes it; without the app, says so and closes.
 */
public class PayTm extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent payTmApp = getPackageManager().getLaunchIntentForPackage("net.one97.paytm");
        if (payTmApp != null) {
            startActivity(payTmApp);
        } else {
            Util.toastLong("Please install the PayTm app to pay", getApplicationContext());
        }
        finish();
    }
}
