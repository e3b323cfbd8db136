/*
 * A dialog that takes the user through Facebook sign-in or phone-number verification, its
 * behaviour chosen by the layout resource passed at construction. onCreate inflates that layout
 * and wires the matching handlers. The Callback value records which screen opened the dialog; it
 * decides which activity the context is cast to and which activity receives the logged-in user.
 * After login, getFbDetails fetches the Facebook profile and saves the name and picture URL to the
 * current Parse user before dismissing. Number verification runs a one-minute countdown next to
 * the call-verification request and stores the verified number on the Parse user, and both flows
 * record their outcome in shared preferences.
 */
package in.alnovio.nextdayflight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.matesnetwork.callverification.Cognalys;
import com.matesnetwork.interfaces.VerificationListner;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.alnovio.nextdayflight.Utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TripsThisWeekDialog extends Dialog {


    /**
     * Layout resource ids double as mode constants: the value given to the constructor is both
     * inflated and switched on in onCreate.
     */
    public static final int FB_LOGIN = R.layout.dialog_fb_access;
    public static final int SEND_SMS = R.layout.dialog_send_sms;
    public static final int NUM_VER = R.layout.dialog_num_ver;
    public static final int UPDATE_TRIP = R.layout.dialog_update_trip;
    public static final int CREATE_TRIP = R.layout.dialog_create_trip;
    public static final String FOUNDTRIP_SMS = "FOUNDTRIP_SMS";
    /**
     * Read once by onCreate to inflate and pick the setup routine; the setters below change it
     * without touching the views already shown.
     */
    private int layout;
    /**
     * Identifies the opening screen; the login flow uses it to decide which activity type the
     * context is cast to.
     */
    private Callback callBack;

    private String message;
    /**
     * Created anew on each accepted verify tap, so it is null until a valid number has been
     * submitted.
     */
    CountDownTimer countDownTimer;
    /**
     * Handed to ParseFacebookUtils.logIn, which needs an Activity to run the login; it stays null
     * if callBack is ERROR.
     */
    Activity callingActivity;
    Context context;

    /**
     * ERROR is also posted on MainApplication.bus when the Facebook login returns no user.
     */
    public enum Callback {
        FOUNDTRIP_SMS, FOUNDTRIP_CALL, FOUNDTRIP_CREATE, MAIN_MYTRIPS, MAIN_CREATE, FOUNDTRIP_CONTACT, ERROR
    }


    /**
     * For MAIN_* callbacks the context must be a MainActivity, and for FOUNDTRIP_* a
     * TripsThisWeek, because the login flow casts it to that type.
     */
    public TripsThisWeekDialog(Context context, int layout, Callback c) {
        super(context);
        this.context = context;
        this.layout = layout;
        this.callBack = c;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before the setup methods, since they look up views with findViewById, which
        // only finds views once content is set.
        setContentView(layout);
        switch (layout) {
            case FB_LOGIN:
                setFbLoginLayout();
                break;
            case NUM_VER:
                showNumVerifyDialog();
                break;
            // Any other layout, such as the SMS, update-trip or create-trip ones, is inflated but
            // gets no handlers, only this toast.
            default:
                Util.toastShort("dialog error", context);
        }

    }

    private void setCreateTripLayout(String title, String message) {
        this.layout = CREATE_TRIP;

        this.message = message;
        this.setTitle(title);
    }

    /**
     * Only records the mode, message and title; the content view is not re-inflated here.
     */
    public void showUpdateTripLayout(Date travelDate, String title, String message) {
        this.layout = UPDATE_TRIP;

        this.message = message;
        this.setTitle(title);
    }

    private void setFbLoginLayout() {
        Util.toastLong("Facebook verification required", context);
        this.setTitle("Almost there!");
        this.setCanceledOnTouchOutside(true);

        // The cast throws ClassCastException if the context is not the activity type this callback
        // implies.
        if (this.callBack == Callback.MAIN_CREATE || callBack == Callback.MAIN_MYTRIPS) {
            callingActivity = (MainActivity) context;
        } else if (callBack == Callback.FOUNDTRIP_CALL || callBack == Callback.FOUNDTRIP_CREATE ||
                callBack == Callback.FOUNDTRIP_SMS || callBack == Callback.FOUNDTRIP_CONTACT) {
            callingActivity = (TripsThisWeek) context;
        }

        Button loginFbButton = (Button) this.findViewById(R.id.loginFbButton);
        loginFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> permissions = Arrays.asList("public_profile,email");
                // A null user means the login was cancelled or failed. The new-user and
                // returning-user branches do the same work: mark isLoggedIn, link the user to the
                // owning activity, then fetch profile details. They differ only in the log line.
                ParseFacebookUtils.logIn(permissions, callingActivity, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        if (user == null) {
                            Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
                            // Subscribers to the bus learn of the failed login; the dialog itself
                            // stays open.
                            MainApplication.bus.post(Callback.ERROR);
                        } else if (user.isNew()) {
                            Util.setSharePref("isLoggedIn", true, context);
                            if (callBack == Callback.MAIN_CREATE || callBack == Callback.MAIN_MYTRIPS) {
                                ((MainActivity) context).linkUser(user);
                            } else if (callBack == Callback.FOUNDTRIP_CREATE || callBack == Callback.FOUNDTRIP_CALL ||
                                    callBack == Callback.FOUNDTRIP_SMS || callBack == Callback.FOUNDTRIP_CONTACT) {
                                ((TripsThisWeek) context).linkUser(user);
                            } else {
                                // Reached only for the ERROR callback; getFbDetails still runs
                                // after the dismiss.
                                Util.toastShort("Couldn't link user. Please login again.", context);
                                dismiss();
                            }
                            getFbDetails();
                            Log.d("MyApp", "User signed up and logged in through Facebook!");
                        } else {
                            Util.setSharePref("isLoggedIn", true, context);
                            if (callBack == Callback.MAIN_CREATE || callBack == Callback.MAIN_MYTRIPS) {
                                ((MainActivity) context).linkUser(user);
                            } else if (callBack == Callback.FOUNDTRIP_CREATE || callBack == Callback.FOUNDTRIP_CALL ||
                                    callBack == Callback.FOUNDTRIP_SMS || callBack == Callback.FOUNDTRIP_CONTACT) {
                                ((TripsThisWeek) context).linkUser(user);
                            } else {
                                Util.toastShort("Couldn't link user. Please login again.", context);
                                dismiss();
                            }
                            getFbDetails();
                            Log.d("MyApp", "User logged in through Facebook!");
                        }
                    }
                });

            }
        });
    }

    public void setSendSMSLayout() {

    }

    /**
     * Called from onCreate after the NUM_VER layout is set, so every view lookup below finds its
     * widget.
     */
    public void showNumVerifyDialog() {

        this.setTitle("Just one step...");
        final TextView view = (TextView) findViewById(R.id.messageTextView);
        final EditText phoneNumbTv = (EditText) findViewById(R.id.ph_et);
        final TextView timertv = (TextView) findViewById(R.id.timer_tv);
        final TextView waitTextView = (TextView) findViewById(R.id.waitTextView);
        final TextView country_code_tv = (TextView) findViewById(R.id.country_code_tv);
        // The country code comes from the device's SIM network, and a null result is treated as
        // unable to verify.
        String code = Cognalys.getCountryCode(context);
        if (code == null) {
            Util.toastLong("Please check your sim network for number verification.", context);
            dismiss();
        }
        country_code_tv.setText(code);
        findViewById(R.id.verifybutton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input must be exactly ten characters, so a nine- or eleven-character entry is
                // rejected here before any timer or request starts.
                if (phoneNumbTv.getText().toString().length() != 10) {
                    Util.toastShort("Please enter a valid number", context);
                } else if (!TextUtils.isEmpty(phoneNumbTv.getText().toString())) {
                    timertv.setVisibility(View.VISIBLE);
                    waitTextView.setVisibility(View.VISIBLE);
                    // Both inputs stay locked while a verification is pending, so the number can't
                    // be changed or sent twice. A failed verification or save unlocks them.
                    findViewById(R.id.verifybutton).setEnabled(false);
                    findViewById(R.id.ph_et).setEnabled(false);

                    // One-minute countdown shown while the verification call is awaited
                    countDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            // Integer division truncates, e.g. 59999 ms left shows as 59.
                            timertv.setText("" + millisUntilFinished / 1000);
                        }


                        // Hides only the timer; the wait text and locked inputs stay as they are
                        // until the verification reports success or failure.
                        public void onFinish() {
                            timertv.setVisibility(View.GONE);
                        }
                    };

                    countDownTimer.start();
                    // Only the ten digits typed are sent; the country code is shown in its own
                    // view and not added to this string.
                    Cognalys.verifyMobileNumber(context, "YOUR_COGNALYS_APP_ID",
                            "YOUR_COGNALYS_ACCESS_TOKEN", phoneNumbTv.getText().toString(),
                            new VerificationListner() {
                                @Override
                                public void onVerificationStarted() {

                                }

                                @Override
                                public void onVerificationSuccess() {
                                    Util.toastLong("Number verification success", context);

                                    // Stops further ticks so the label no longer updates once the
                                    // number is confirmed.
                                    countDownTimer.cancel();
                                    timertv.setVisibility(View.GONE);

                                    Util.setSharePref("isNumberVerified", true, context);
                                    ParseUser user = ParseUser.getCurrentUser();

                                    // Stored as a Long because ten digits can exceed int range,
                                    // e.g. 9876543210 is larger than 2147483647.
                                    user.put("phone_number", Long.parseLong(phoneNumbTv.getText().toString()));

                                    // Also cached locally under "cNum", separate from the Parse
                                    // field.
                                    Util.setNumberPref("cNum", phoneNumbTv.getText().toString(), context);

                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // A successful save closes the dialog. A failed one
                                            // unlocks the inputs so the user can retry, but the
                                            // timer is already cancelled and hidden.
                                            if (e == null) {
                                                Util.toastLong("User verified successfully", context);
                                                dismiss();
                                            } else {
                                                Util.toastLong("Please try again", context);
                                                findViewById(R.id.verifybutton).setEnabled(true);
                                                findViewById(R.id.ph_et).setEnabled(true);
                                            }
                                        }
                                    });


                                }

                                @Override
                                public void onVerificationFailed(ArrayList<String> errorList) {
                                    // Undoes everything the verify tap did: stops the timer, hides
                                    // both labels and unlocks the inputs. Each error is then
                                    // logged before the user is told to retry.
                                    countDownTimer.cancel();
                                    timertv.setVisibility(View.GONE);
                                    waitTextView.setVisibility(View.GONE);
                                    findViewById(R.id.verifybutton).setEnabled(true);
                                    findViewById(R.id.ph_et).setEnabled(true);
                                    for (String error : errorList) {
                                        Log.d("abx", "error:" + error);
                                    }
                                    Util.toastLong("Number verification FAILED, please try again.", context);

                                }
                            });
                } else {
                    Util.toastLong("Please enter your phone number to verify", context);
                }
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against cancelling before any timer exists, i.e. when no valid number was
                // submitted yet.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                dismiss();
            }
        });
    }

    /**
     * Sends a Graph "me" request on the Facebook session Parse holds; the callback runs after
     * executeAsync, so this method returns before any profile data arrives.
     */
    public void getFbDetails() {
        Request request = Request.newMeRequest(
                ParseFacebookUtils.getSession(),
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(
                            GraphUser user,
                            Response response) {
                        if (user != null) {
                            JSONObject userProfile = new JSONObject();
                            try {
                                // Errors reading the id or name are swallowed here, so the
                                // optional email and gender fields are still checked.
                                try {
                                    userProfile.put("facebookId", user.getId());
                                    userProfile.put("name", user.getName());
                                } catch (Exception e) {

                                }
                                // Email and gender are copied only when Facebook returned them, as
                                // they may be absent from the profile.
                                if (user.getProperty("email") != null) {
                                    userProfile.put("email", (String) user.getProperty("email"));
                                }
                                if (user.getProperty("gender") != null) {
                                    userProfile.put("gender", (String) user.getProperty("gender"));
                                }

                                if (user.getProperty("gender") != null) {
                                    userProfile.put("gender", (String) user.getProperty("gender"));
                                }

                                ParseUser pUser = ParseUser.getCurrentUser();
                                pUser.put("name", user.getName());
                                pUser.put("profile_pic_url", "https://graph.facebook.com/" + user.getId() + "/picture?type=large");
                                // The name is cached locally under "cName" through the same helper
                                // used for the phone number.
                                Util.setNumberPref("cName", user.getName(), context);

                                pUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Both outcomes dismiss the dialog; on failure isLoggedIn
                                        // is reset to false, undoing the true set in the login
                                        // callback.
                                        if (e == null) {
                                            Util.toastLong("Login successful", context);
                                            Util.setSharePref("isLoggedIn", true, context);
                                            dismiss();
                                        } else {
                                            Util.toastLong("Error in saving user", context);
                                            Util.setSharePref("isLoggedIn", false, context);
                                            dismiss();
                                        }
                                    }
                                });


                            } catch (JSONException e) {
                                // A JSONException from put skips the Parse save, so the dialog
                                // stays open with no toast.
                                Log.e("Facebook parsing data", "Error parsing returned user data.");
                            }

                        } else if (response.getError() != null) {
                            // These two categories mean the Facebook session is no longer valid;
                            // they, like other errors, are only logged and the dialog stays open.
                            // If there is no user and no error, nothing happens.
                            if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
                                    || (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
                                Log.e("Facebook parsing data", "The facebook session was invalidated.");
                            } else {
                                Log.e("Facebook parsing data", "Some other error: " + response.getError().getErrorMessage());
                            }
                        }
                    }
                });
        request.executeAsync();
    }
}
