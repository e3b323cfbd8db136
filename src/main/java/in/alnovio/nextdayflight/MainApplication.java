package in.alnovio.nextdayflight;

import android.app.Application;

import com.parse.Parse;
import com.squareup.otto.Bus;

import in.alnovio.nextdayflight.Utils.Util;

/**
 * Initializes Parse once for the whole process and holds the app's Otto bus, on which the login
 * dialogs post their callbacks.
 */
public class MainApplication extends Application {

    public static Bus bus;

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getString(R.string.parse_server_url))
                .build());
        // TripHistory reads "NA" as no call made yet.
        if (Util.getSharedPrefStr("nameUser", this) == null) {
            Util.setSharePref("nameUser", "NA", this);
        }
    }
}
