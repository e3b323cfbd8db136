/*
 * Shows a dialog whose content is the layout id passed to the constructor; onCreate wires up
 * handlers for either phone-number verification or Facebook login. The login path signs in through
 * ParseFacebookUtils and marks the user as logged in. It links the user to the host activity
 * chosen by callBack, then calls getFbDetails to copy the Facebook name and picture address onto
 * the current ParseUser. Finally it posts callBack on MainApplication.bus. The verification path
 * checks a 10-character number, runs a 60-second countdown alongside a Cognalys check, and on
 * success saves the number to preferences and to the ParseUser.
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

public class MyDialog extends Dialog {

	public static final String FOUNDTRIP_SMS = "FOUNDTRIP_SMS";
	/**
	 * Pass one of these layout ids as the constructor's layout; onCreate wires handlers only for
	 * NUM_VER and FB_LOGIN, so any other value shows its layout with a "dialog error" toast.
	 */
	public static final int NUM_VER = R.layout.dialog_num_ver;
	public static final int SEND_SMS = R.layout.dialog_send_sms;
	public static final int CREATE_TRIP = R.layout.dialog_create_trip;
	public static final int UPDATE_TRIP = R.layout.dialog_update_trip;
	public static final int FB_LOGIN = R.layout.dialog_fb_access;
	Context context;
	private int layout;
	/**
	 * Chooses which activity type the context is cast to for linking the user, and is the event
	 * posted on the bus after a login.
	 */
	private Callback callBack;
	private String message;
	/**
	 * Created on each accepted verify click, so it stays null until then; the cancel button checks
	 * for that.
	 */
	CountDownTimer countDownTimer;
	/**
	 * Passed to ParseFacebookUtils.logIn as the activity that hosts the Facebook login.
	 */
	Activity callingActivity;

	/**
	 * Values posted on MainApplication.bus: the MAIN_* and FOUNDTRIP_* values name the action to
	 * resume after login, and ERROR is posted when login returns no user.
	 */
	public enum Callback {
		FOUNDTRIP_SMS, 
		FOUNDTRIP_CALL,
		FOUNDTRIP_CREATE, 
		MAIN_MYTRIPS, 
		MAIN_CREATE,
		FOUNDTRIP_CONTACT,
		ERROR
	};

	public MyDialog(Context context,int layout,Callback callback) { 
		super(context);
		this.context = context;
		this.layout = layout;
		this.callBack = callback;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the content view first, because every findViewById in the setup methods and
		// their click handlers looks up views in this layout.
		setContentView(layout);
		switch (layout) {
		case R.layout.dialog_num_ver:
			showNumVerifyDialog();
			break;

		case R.layout.dialog_fb_access:
			setFbLoginLayout();
			break;	
		default:
			Util.toastShort("dialog error", context);
			break;
		}

	}

	/**
	 * Only changes fields and the title; layout is read by onCreate, so a new value affects the
	 * content only if it is set before the dialog is first shown.
	 */
	private void setCreateTripLayout(String title, String message) {
		layout = R.layout.dialog_create_trip;
		this.message = message;
		setTitle(title);
	}
	public	void showUpdateTripLayout(Date travelDate, String title, String message) {
		layout = R.layout.dialog_update_trip;
		this.message = message;
		setTitle(title);

	}

	private void setFbLoginLayout() {
		Util.toastLong("Facebook verification required", context);
		setTitle("Almost there!");
		setCanceledOnTouchOutside(true);	

		// The context must be a MainActivity for MAIN_* callbacks and a TripsThisWeek for
		// FOUNDTRIP_* ones, or the cast throws. With ERROR, callingActivity stays null.
		if (callBack == Callback.MAIN_CREATE || callBack == Callback.MAIN_MYTRIPS) {
			callingActivity = ((MainActivity)context);
		}
		else if (callBack == Callback.FOUNDTRIP_CALL || callBack==Callback.FOUNDTRIP_CREATE || callBack == Callback.FOUNDTRIP_SMS || callBack==Callback.FOUNDTRIP_CONTACT) {
			callingActivity = ((TripsThisWeek)context);
		}
		
		// This button exists only in dialog_fb_access, so setFbLoginLayout must run with that
		// layout set as content.
		Button loginFbButton =(Button)findViewById(R.id.loginFbButton);

		loginFbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Login using facebook

				List<String> permissions = Arrays.asList("public_profile,email");
				// Runs asynchronously; done is called once with either a user or a null user.
				ParseFacebookUtils.logIn(permissions, callingActivity, new LogInCallback() {
					@Override
					public void done(ParseUser user, ParseException err) {
						if (user == null) {
							Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
							MainApplication.bus.post(Callback.ERROR);
						} else if (user.isNew()) {
							
							Util.setSharePref("isLoggedIn", true, context);
							if (callBack== Callback.MAIN_CREATE || callBack == Callback.MAIN_MYTRIPS) {
								((MainActivity) context).linkUser(user);
							}
							else if (callBack==Callback.FOUNDTRIP_CREATE ||callBack==Callback.FOUNDTRIP_CALL || callBack==Callback.FOUNDTRIP_SMS || callBack==Callback.FOUNDTRIP_CONTACT) {
								((TripsThisWeek) context).linkUser(user);
							}
							else {
								// Reached only for ERROR, where there is no host activity to cast
								// the context to.
								Util.toastShort("Couldn't link user. Please login again.", context);
								dismiss();
							}
							
							// getFbDetails dismisses the dialog itself once its profile save
							// finishes, whether or not it succeeds.
							getFbDetails();
							Log.d("MyApp", "User signed up and logged in through Facebook!");
							// Posted right after the details request is started, so subscribers
							// may run before the name and picture are saved.
							MainApplication.bus.post(callBack);
						} else {
							Util.setSharePref("isLoggedIn", true, context);
							if (callBack== Callback.MAIN_CREATE || callBack==Callback.MAIN_MYTRIPS) {
								((MainActivity) context).linkUser(user);
							}
							else if (callBack==Callback.FOUNDTRIP_CREATE ||callBack==Callback.FOUNDTRIP_CALL || callBack==Callback.FOUNDTRIP_SMS|| callBack==Callback.FOUNDTRIP_CONTACT) {
								((TripsThisWeek) context).linkUser(user);
							}
							else {
								Util.toastShort("Couldn't link user. Please login again.", context);
								dismiss();
							}
								
							getFbDetails();
							MainApplication.bus.post(callBack);
							Log.d("MyApp", "User logged in through Facebook!");
						}
					}
				});

			}
		});
	}


	public void setSendSMSLayout() {
	}
	public void showNumVerifyDialog() {
		setTitle("Just one step...");
		final TextView view = ((TextView) findViewById(R.id.messageTextView));
		final EditText phoneNumbTv = ((EditText) findViewById(R.id.ph_et));
		final TextView timertv = ((TextView) findViewById(R.id.timer_tv));
		final TextView waitTextView = ((TextView) findViewById(R.id.waitTextView));
		final TextView country_code_tv = ((TextView) findViewById(R.id.country_code_tv));

		// A null country code means the SIM cannot be used for verification, so the dialog is
		// closed.
		String code = Cognalys.getCountryCode(context);
		if (code == null){
			Util.toastLong("Please check your sim network for number verification.", context);
			dismiss();
		}

		country_code_tv.setText(Cognalys.getCountryCode(context));

		findViewById(R.id.verifybutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only exactly 10 characters are accepted. For example, "9876543210" passes, while
				// "+919876543210" (13 characters) shows the toast; the country code is shown
				// separately in country_code_tv.
				if (phoneNumbTv.getText().toString().length()!=10) {
					Util.toastShort("Please enter a valid number", context);
				}
				else if (!TextUtils.isEmpty(phoneNumbTv.getText().toString())) {
					// The button and input are locked while a check runs, so a second verification
					// cannot start until success or failure unlocks them.
					timertv.setVisibility(View.VISIBLE);
					waitTextView.setVisibility(View.VISIBLE);
					findViewById(R.id.verifybutton).setEnabled(false);
					findViewById(R.id.ph_et).setEnabled(false);
					// Counts down for 60 s with a tick every 1000 ms; onTick shows whole seconds
					// left, e.g. 45500 ms left displays "45".
					countDownTimer = new CountDownTimer(60*1000, 1000) {

						public void onTick(long millisUntilFinished) {
							timertv.setText(""+millisUntilFinished/1000);
						}

						public void onFinish() {
							timertv.setVisibility(View.GONE);
						}
					};
					countDownTimer.start();
					// The result arrives asynchronously through the listener's success or failure
					// callback.
					Cognalys.verifyMobileNumber(context,	"YOUR_COGNALYS_TOKEN",
							"YOUR_COGNALYS_APP_ID", phoneNumbTv
							.getText().toString(), new VerificationListner() 
					{

						@Override
						public void onVerificationStarted() 
						{

						}

						@Override
						public void onVerificationSuccess() 
						{
							Util.toastLong("Number verification success", context);
							countDownTimer.cancel();
							timertv.setVisibility(View.GONE);
							Util.setSharePref("isNumberVerified", true, context);
							ParseUser user = ParseUser.getCurrentUser();
							// Stored on the user as a long, so a leading zero is not kept. For
							// example, "0987654321" becomes 987654321, while the "cNum" preference
							// keeps the text as typed.
							long phoneNumber = Long.parseLong(phoneNumbTv.getText().toString());
							Util.setNumberPref("cNum", phoneNumbTv.getText().toString(), context);
							user.put("phone_number", phoneNumber);
							// The dialog closes only once the save succeeds; on failure it stays
							// open with its inputs unlocked for a retry.
							user.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e==null) {
										Util.toastLong("User verified successfully", context);
										dismiss();
									}
									else {
										Util.toastLong("Please try again", context);
										findViewById(R.id.verifybutton).setEnabled(true);
										findViewById(R.id.ph_et).setEnabled(true);
									}
								}
							});

						}

						@Override
						public void onVerificationFailed(ArrayList<String> errorList)
						{   
							// Puts the dialog back to its state before the click, with the timer
							// stopped and the inputs unlocked, so the user can try again.
							countDownTimer.cancel();
							timertv.setVisibility(View.GONE);
							waitTextView.setVisibility(View.GONE);
							findViewById(R.id.verifybutton).setEnabled(true);
							findViewById(R.id.ph_et).setEnabled(true);
							for (String err : errorList) {
								Log.d("abx", "error:" + err);
							}

							Util.toastLong("Number verification FAILED, please try again.", context);
						}
					});

				} else {
					Util.toastLong("Please enter your phone number to verify",
							context);
				}
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null when verify was never accepted, since the timer is created only then.
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				dismiss();
			}

		});
	}
	/**
	 * Sends an asynchronous Graph "me" request using the session held by ParseFacebookUtils. If it
	 * returns a user, the callback copies the name and a picture address onto the current
	 * ParseUser and saves it, then dismisses the dialog after the save. If it returns an error,
	 * the error is only logged.
	 */
	public void getFbDetails() {
		
		Request.GraphUserCallback graphUser = new Request.GraphUserCallback() {	
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// If the "me" request was successful, construct a basic JSON object
				// with some relevant info.
				if (user != null) {
					JSONObject userProfile = new JSONObject();
					try {
						try {
							userProfile.put("facebookId", user.getId());
							userProfile.put("name", user.getName());
						} catch (Exception e) {
						}
						
						// Getting the email from the GraphUser object
						if (user.getProperty("email") != null) {
							userProfile.put("email", (String)user.getProperty("email"));
						}

						// Setting the gender from the GraphUser object
						if (user.getProperty("gender") != null) {
							userProfile.put("gender", (String)user.getProperty("gender"));
						}

						if (user.getProperty("gender") != null) {
							userProfile.put("gender", (String)user.getProperty("gender"));
						}

						ParseUser pUser = ParseUser.getCurrentUser();
						pUser.put("name", user.getName());
						pUser.put("profile_pic_url", "https://graph.facebook.com/"+user.getId()+"/picture?type=large");
						// The name is also kept in preferences under "cName".
						Util.setNumberPref("cName", user.getName(), context);
						pUser.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								// The dialog closes on both outcomes; only success re-sets the
								// isLoggedIn preference.
								if(e==null){
									Util.toastLong("Login successful", context);
									Util.setSharePref("isLoggedIn", true, context);
									dismiss();
								}else{
									Util.toastLong("Error in saving user", context);
									dismiss();
								}
							}
						});

					} catch (JSONException e) {
						Log.e("Facebook parsing data","Error parsing returned user data.");
					}
				} else if (response.getError() != null) {
					// Session-invalidation categories are logged separately from other errors;
					// neither case retries.
					if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
							|| (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
						Log.e("Facebook parsing data","The facebook session was invalidated.");
					} else {
						Log.e("Facebook parsing data","Some other error: "+ response.getError().getErrorMessage());
					}
				}


			}
		};
		
		Request request = Request.newMeRequest(	ParseFacebookUtils.getSession(), graphUser);
		request.executeAsync();

	}
}
