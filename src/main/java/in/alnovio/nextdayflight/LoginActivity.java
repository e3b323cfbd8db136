/*
 * Runs a two-step sign-up screen: Facebook login through Parse, then phone-number verification by
 * missed call through Cognalys. Two shared-preference flags, "isLoggedIn" and "isNumberVerified",
 * record progress across launches. They decide which panel is greyed out and whether the screen
 * closes at once. After Facebook login the Parse user is linked, and a Graph "me" request supplies
 * a name, a picture URL and profile data that are saved to the user. Only a successful save sets
 * "isLoggedIn" and unlocks the number panel. A verified number is saved to the same Parse user
 * before "isNumberVerified" is set and the screen finishes.
 */
package in.alnovio.nextdayflight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

    /**
     * Application context, used for preferences and toasts inside async callbacks that may run
     * after the activity has changed.
     */
    Context context;
    LinearLayout numVerLinearLayout;
    LinearLayout fbVerLinearLayout;
    /**
     * One dialog is shared by both steps, so the title and message are reset before every show.
     */
    ProgressDialog progress;
    /**
     * Assigned only in doPhoneVerification and read again in its success callback.
     */
    EditText phoneNumbTv;
    TextView numVerTextView;
    TextView fbVerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = getApplicationContext();
        progress = new ProgressDialog(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // adding up button

        fbVerTextView = (TextView) findViewById(R.id.fbVerTextView);
        numVerTextView = (TextView) findViewById(R.id.numVerTextView);
        fbVerLinearLayout = (LinearLayout) findViewById(R.id.fbVerLinearLayout);
        numVerLinearLayout = (LinearLayout) findViewById(R.id.numVerLinearLayout);

        // There are three states. Not logged in greys out the number panel. Logged in but
        // unverified greys out the Facebook panel and enables the number panel. Both flags set
        // closes the screen.
        if (Util.getSharedPrefBool("isLoggedIn", context) == false) {
            setNumVerLayoutGreyedAndDisabled();
        } else {
            setFbVerLayoutGreyedAndDisabled();
            setNumVerLayoutEnabled();
            if (Util.getSharedPrefBool("isNumberVerified", context) == true) {
                // finish() only schedules closing, so the rest of onCreate still runs and the
                // button listeners below are still attached.
                finish();
            }
        }

        Button loginFbButton = (Button) findViewById(R.id.loginFbButton);
        loginFbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The same button branches on the flags. Once logged in, it starts phone
                // verification or closes the screen instead of logging in again.
                if (Util.getSharedPrefBool("isLoggedIn", context) == false) {
                    progress.setTitle("Facebook verification");
                    progress.setMessage("We never post anything. Just need to verify for the security for all users :)");
                    progress.show();

                    List<String> permissions = Arrays.asList("public_profile,email");
                    // logIn opens the Facebook flow. Its result comes back through
                    // onActivityResult, which hands it to finishAuthentication before this
                    // callback runs.
                    ParseFacebookUtils.logIn(permissions, LoginActivity.this, new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException err) {
                            // A null user covers both cancellation and failure. Clearing the flag
                            // lets the next press start a fresh login.
                            if (user == null) {
                                Util.setSharePref("isLoggedIn", false, context);
                                Log.d("Dropper", "Uh oh. The user cancelled the Facebook login.");
                                Util.toastLong("Our fault :( something went wrong. Care to try again..?", context);
                                progress.dismiss();
                            } else if (user.isNew()) {
                                // getting email and name using RQ
                                linkUser(user);
                                // New and returning users take the same path. "isLoggedIn" is not
                                // set here but in the save callback inside getFbDetails, and the
                                // dialog stays up until then.
                                getFbDetails();
                                Log.d("Dropper", "User signed up and logged in through Facebook!");
                            } else {
                                linkUser(user);
                                getFbDetails();
                                Util.toastLong("Thank you for logging in again! Please wait..", context);
                                Log.d("Dropper", "User logged in through Facebook!");
                            }
                        }
                    });
                } else {
                    if (Util.getSharedPrefBool("isNumberVerified", context) == false) {
                        // This path starts verification without showing the progress dialog,
                        // unlike the mobile button below.
                        doPhoneVerification();
                    } else {
                        Util.toastLong("ALready verified", context);
                        finish();
                    }
                }

            }
        });
        Button mobileVerifyButton = (Button) findViewById(R.id.mobileVerifyButton);
        mobileVerifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                progress.setTitle("Number verification");
                progress.setMessage("You will get a missed call within 30 seconds. Please wait..");
                progress.show();
                // The dialog shown here is dismissed by the verification callbacks, on success
                // after the user save or on failure.
                doPhoneVerification();
            }
        });
    }

    /**
     * Children are enabled one by one because enabling a ViewGroup does not change the enabled
     * state of its children. Unlike the greying methods, it leaves the label text as it is.
     */
    private void setNumVerLayoutEnabled() {
        // enabling and restoring full opacity
        numVerLinearLayout.setEnabled(true);
        numVerLinearLayout.setAlpha(1.0f);
        numVerLinearLayout.setBackgroundColor(Color.WHITE);
        for ( int i = 0; i < numVerLinearLayout.getChildCount();  i++ ){
            View view = numVerLinearLayout.getChildAt(i);
            view.setEnabled(true);
        }
    }

    /**
     * Used once the Facebook step is done, whether found at startup or after a save in
     * getFbDetails. The panel is dimmed to alpha 0.7 on a light grey background.
     */
    private void setFbVerLayoutGreyedAndDisabled() {
        // disabling and making it greyed out
        fbVerTextView.setText("Facebook verification: COMPLETED");
        fbVerLinearLayout.setEnabled(false);
        fbVerLinearLayout.setAlpha(0.7f);
        fbVerLinearLayout.setBackgroundColor(Color.LTGRAY);
        for ( int i = 0; i < fbVerLinearLayout.getChildCount();  i++ ){
            View view = fbVerLinearLayout.getChildAt(i);
            view.setEnabled(false);
        }
    }

    /**
     * Keeps the number panel locked until Facebook login has completed.
     */
    private void setNumVerLayoutGreyedAndDisabled() {
        // disabling and making it greyed out
        numVerTextView.setText("Number verification: Pending");
        numVerLinearLayout.setEnabled(false);
        numVerLinearLayout.setAlpha(0.7f);
        numVerLinearLayout.setBackgroundColor(Color.LTGRAY);
        for ( int i = 0; i < numVerLinearLayout.getChildCount();  i++ ){
            View view = numVerLinearLayout.getChildAt(i);
            view.setEnabled(false);
        }
    }

    /**
     * Links only when the user is not already linked. The outcome is only logged, and callers do
     * not wait for it: getFbDetails is called right after, whatever the result.
     */
    public void linkUser(final ParseUser user) {
        List<String> permissions = Arrays.asList("public_profile");
        if (!ParseFacebookUtils.isLinked(user)) {
            ParseFacebookUtils.link(user, permissions, this, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        Log.d("NDF", "No Exception!!");
                        if (ParseFacebookUtils.isLinked(user)) {
                            Log.d("NDF", "Woohoo, user logged in with Facebook!");
                        }
                    } else {
                        Log.d("MyApp", ex.getMessage());
                    }
                }
            });
        } else {
            Log.d("MyApp", "user already link in with Facebook!");
        }
    }


    public void getFbDetails() {
        // The request uses the Facebook session that ParseFacebookUtils holds after login.
        // onCompleted runs once the Graph API answers.
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    JSONObject userProfile = new JSONObject();
                    try {
                        // The inner catch swallows failures on id and name, so the optional fields
                        // below are still attempted.
                        try {
                            userProfile.put("facebookId", user.getId());
                            userProfile.put("name", user.getName());
                        } catch (Exception e) {
                        }
                        // Optional fields are added only when the response carries them, so a
                        // missing permission leaves the key absent rather than null.
                        if (user.getProperty("email") != null) {
                            userProfile.put("email", (String) user.getProperty("email"));
                        }
                        if (user.getProperty("gender") != null) {
                            userProfile.put("gender", (String) user.getProperty("gender"));
                        }
                        if (user.getProperty("gender") != null) {
                            userProfile.put("gender", (String) user.getProperty("gender"));
                        }


                        // Save the user profile info in a user property
                        ParseUser pUser = ParseUser.getCurrentUser();
                        // The user record gets a display name, a large-picture URL built from the
                        // Facebook id, and the JSON profile under "profile_data".
                        pUser.put("name", user.getName());
                        pUser.put("profile_pic_url", "https://graph.facebook.com/" + user.getId() + "/picture?type=large");
                        pUser.put("profile_data", userProfile);
                        // The save runs in the background. Only success sets "isLoggedIn" and
                        // swaps the panels, so after a failed save the Facebook button can be
                        // pressed again.
                        pUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Util.toastLong("Login completed successfully.", context);
                                    progress.dismiss();
                                    Util.setSharePref("isLoggedIn", true, context);
                                    setFbVerLayoutGreyedAndDisabled();
                                    setNumVerLayoutEnabled();
                                } else {
                                    Util.toastLong("Error in login, care to try again?! Sorry :(", context);
                                    progress.dismiss();
                                }

                            }
                        });


                    } catch (JSONException e) {
                        // The put calls on JSONObject can throw a checked JSONException. Here it
                        // is only logged.
                        Log.e("Facebook parsing data", "Error parsing returned user data.");
                    }
                } else if (response.getError() != null) {
                    // Session-invalidation categories get a log message of their own. Neither
                    // error branch shows a toast or changes a flag.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login activity result on to Parse, which completes the login started
        // by logIn and calls the LogInCallback.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
    }

    public void doPhoneVerification() {
        // The field is looked up on every call, and the success callback later reads the same view
        // again.
        phoneNumbTv = (EditText) findViewById(R.id.phoneNumbTv);
        // The phone field's text is passed as is. Only the long stored on the user is stripped of
        // non-digits.
        Cognalys.verifyMobileNumber(context, "YOUR_COGNALYS_ACCESS_TOKEN", "YOUR_COGNALYS_APP_ID",
                phoneNumbTv.getText().toString(), new VerificationListner() {

                    @Override
                    public void onVerificationStarted() {
                    }

                    @Override
                    public void onVerificationSuccess() {
                        Util.toastLong("Number verification success", context);
                        final ParseUser user = ParseUser.getCurrentUser();
                        // The number is stored as a long, so a '+' and spaces are dropped first.
                        // Leading zeros are lost, e.g. "0987" is stored as 987. The raw text kept
                        // under "cNum" keeps them.
                        final long phoneNumber = Long.parseLong(phoneNumbTv.getText().toString().replaceAll("[^0-9]", ""));
                        // The raw text is also kept locally under "cNum", separately from the
                        // Parse record.
                        Util.setNumberPref("cNum", phoneNumbTv.getText().toString(), context);
                        user.put("phone_number", phoneNumber);
                        // "isNumberVerified" is set only after the Parse save succeeds, then the
                        // screen closes. On failure the screen stays open so the user can retry.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Util.setSharePref("isNumberVerified", true, context);
                                    Util.toastLong("Congratulations on being a Dropperite!", context);
                                    progress.dismiss();
                                    finish();
                                } else {
                                    Util.toastLong("Please try again", context);
                                    progress.dismiss();
                                }
                            }
                        });
                    }


                    @Override
                    public void onVerificationFailed(ArrayList<String> errorList) {
                        progress.dismiss();
                        // Each error the listener reports is logged on its own line before a
                        // single failure toast is shown.
                        for (String error : errorList) {
                            Log.d("Dropper", "error:" + error);
                        }
                        Util.toastLong("Number verification FAILED, please try again.", context);
                    }
                });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate. It closes this screen and returns
        // true to mark the event handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
