/*
 * Runs the start screen. Find trips first checks the location permission, then shows a loading
 * fragment and takes a last-known fix from the enabled providers. A worker thread reverse-geocodes
 * that fix, and back on the UI thread the result either shows an error fragment or starts
 * TripsThisWeek with the picked time, coordinates, locality and first address line. Both fragments
 * go into feedContainer through showFragment, and the loading one is removed before TripsThisWeek
 * starts. The options menu opens the other screens; while the login flag is false, My trips first
 * shows a Facebook login dialog, and dialogCallback finishes that path when the bus delivers the
 * result.
 */
package in.alnovio.nextdayflight;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import in.alnovio.nextdayflight.Fragments.FeedLoading;
import in.alnovio.nextdayflight.Fragments.LoadingErrorFragment;
import in.alnovio.nextdayflight.Utils.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Start screen: the user picks the pickup time, the device is located and the trips of this week
 * near that point open in TripsThisWeek.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Request code passed with the location permission request made in findTrips.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Application context, used for the shared-preference lookup and the error toast.
     */
    Context context;
    TimePicker mPickupTimePicker;
    FragmentManager fragmentManager;
    /**
     * Created once in onCreate and used from the worker thread in findTrips; the field is
     * package-visible, and the tests use it to set what the geocoder answers.
     */
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        fragmentManager = getFragmentManager();
        geocoder = new Geocoder(context);
        // Receives the MyDialog callbacks posted after a Facebook login started here.
        MainApplication.bus.register(this);

        mPickupTimePicker = (TimePicker) findViewById(R.id.pickupTimePicker);
        Button mFindTripsButton = (Button) findViewById(R.id.findTripsButton);
        mFindTripsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findTrips();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity goes, so the bus stops delivering dialog callbacks to
        // it.
        MainApplication.bus.unregister(this);
        super.onDestroy();
    }

    private void findTrips() {
        // Without the permission this asks for it and returns; a grant comes back through
        // onRequestPermissionsResult, which calls findTrips again, while a denial leaves the
        // screen as it was.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        Bundle args = new Bundle();
        args.putString("loading_text", "Finding where you are...");
        // The loading fragment goes up first, so something is on screen while the fix and the
        // address are looked up.
        showFragment(new FeedLoading(), args);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are listed; the first non-null last-known fix wins, and later
        // providers are walked but ignored. No fresh fix is requested, so a device with no cached
        // fix ends in the error branch.
        for (String provider : locationManager.getProviders(true)) {
            if (location == null) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        // Copied to a final local so the anonymous Runnable can capture it.
        final Location fix = location;
        // The geocoder may block on the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                // A null fix skips the geocoder and falls through to the error branch.
                if (fix != null) {
                    try {
                        // Asks for at most one address for the fix.
                        addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    } catch (IOException e) {
                        // A geocoder IOException is only logged and then treated like no address.
                        Log.d("NDF", "Geocoder failed: " + e.getMessage());
                    }
                }
                // A null list and an empty list both become null, so the UI branch only has to
                // test address.
                final Address address = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
                // The fragment transaction and startActivity run back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (address == null) {
                            Bundle args = new Bundle();
                            args.putString("error_text", "Unable to fetch location. Please check settings");
                            args.putInt("error_image", R.drawable.ic_action_cancel);
                            showFragment(new LoadingErrorFragment(), args);
                        } else {
                            openTripsThisWeek(fix, address);
                        }
                    }
                });
            }
        }).start();
    }

    private void openTripsThisWeek(Location fix, Address address) {
        // Takes the loading fragment out of feedContainer before leaving, so this screen no longer
        // shows it.
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.feedContainer)).commit();
        Intent intent = new Intent(this, TripsThisWeek.class);
        // Hour and minute travel as strings; a picked 7:45 arrives as "7" and "45", as the test
        // checks.
        intent.putExtra("hour", String.valueOf(mPickupTimePicker.getCurrentHour()));
        intent.putExtra("minute", String.valueOf(mPickupTimePicker.getCurrentMinute()));
        intent.putExtra("latitude", fix.getLatitude());
        intent.putExtra("longitude", fix.getLongitude());
        // Locality and the first address line come straight from the geocoder result and may be
        // null if the address lacks them.
        intent.putExtra("city", address.getLocality());
        intent.putExtra("pickupLoc", address.getAddressLine(0));
        startActivity(intent);
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace swaps out whatever is in feedContainer, so the loading and error fragments never
        // stack.
        fragmentManager.beginTransaction().replace(R.id.feedContainer, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array (a cancelled request) or a denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findTrips();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_trips:
                // The logged-in pref decides the path. When it is set, My trips opens at once;
                // otherwise the Facebook login dialog is shown, tagged MAIN_MYTRIPS, so that
                // dialogCallback opens My trips after the login.
                if (Util.getSharedPrefBool("isLoggedIn", context)) {
                    startActivity(new Intent(this, MyTripsActivity.class));
                } else {
                    new MyDialog(this, MyDialog.FB_LOGIN, MyDialog.Callback.MAIN_MYTRIPS).show();
                }
                return true;
            case R.id.action_sign_up:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.action_trip_history:
                startActivity(new Intent(this, TripHistory.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * MyDialog posts its callback once the Facebook login is done. The FOUNDTRIP_* values belong
     * to TripsThisWeek.
     */
    @Subscribe
    public void dialogCallback(MyDialog.Callback c) {
        // Callback values not handled here, including those meant for TripsThisWeek, are ignored.
        switch (c) {
            case MAIN_MYTRIPS:
                startActivity(new Intent(this, MyTripsActivity.class));
                break;
            case ERROR:
                Util.toastShort("Error: please try again", context);
                break;
            default:
                break;
        }
    }

    /**
     * Links the Parse user to Facebook with only public_profile, and only when it is not already
     * linked; a failure is only logged.
     */
    public void linkUser(ParseUser user) {
        if (!ParseFacebookUtils.isLinked(user)) {
            ParseFacebookUtils.link(user, Arrays.asList("public_profile"), this, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.d("MyApp", e.getMessage());
                    }
                }
            });
        }
    }
}
