/*
 * Builds a cardslib card for one trip, shown on the TripsThisWeek screen. The setters must fill it
 * before setupInnerViewElements reads the fields once to render name, time, picture, distance and
 * time difference. The contact button works only when the login and number-verified preference
 * flags are both set. It then fetches the Trip row from Parse in the background, and for a trip
 * with no linked creator user it reads the creator's phone from trip_data. With a phone it opens
 * the screen's contact dialog; without one it posts a request to the feed endpoint. Without the
 * flags it marks a contact as pending and sends the user to log in, and a FOUNDTRIP_CONTACT event
 * on the Otto bus replays the click.
 */
package in.alnovio.nextdayflight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import in.alnovio.nextdayflight.Utils.CircleTransform;
import in.alnovio.nextdayflight.Utils.ResponseJsonReader;
import in.alnovio.nextdayflight.Utils.Util;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TripCard extends Card {

	protected TextView mTitle;
	private TextView mDistanceTextView;
	private TextView mDiffTimeTextView;
	private ImageView userPic;
	private Button contactButton;
	private TextView myTripTextView;	

	private String name;
	private String time;
	private String picUrl;
	private String objId;
	private String diffTimeString;
	/**
	 * The host screen starts LoginActivity, shows the contact and number-verify dialogs and
	 * anchors the login box, so setActivityObject must run before the contact button is clicked.
	 */
	private TripsThisWeek tripsThisWeek;
	/**
	 * Distance in kilometres; setupInnerViewElements rounds it to two decimals for display.
	 */
	private double distance;
	
	//to find phone
	String pName;
	/**
	 * The contact callback writes pName, pNum, pdate, addr and fbLink from the fetched trip, and
	 * cName and cNum for the current user. They are fields, so they keep their values on the card
	 * from one click to the next.
	 */
	String pNum;
	String pdate;
	String addr;
	String fbLink;
	String cName;
	String cNum;
	Context context;
	
	/**
	 * True marks the user's own trip, which shows its id and hides the contact button and time
	 * difference.
	 */
	private boolean myCard;
	/**
	 * Set when a click is sent off to log in or verify the number; dialogCallback clears it and
	 * replays the click.
	 */
	private boolean contactPending;

	/**
	 * This class only stores it for callers of getTripObject.
	 */
	private ParseObject tripObject;

	/**
	 * Uses the card_trip layout for the inner views.
	 */
	public TripCard(Context context) {
		this(context, R.layout.card_trip);
	}

	public TripCard(Context context, int innerLayout) {		
		super(context, innerLayout);
		this.context = context;
		// Every card built subscribes to the shared Otto bus, so each card of an open screen receives
		// each MyDialog.Callback event. The screen holding the cards unregisters them when
		// it is destroyed.
		MainApplication.bus.register(this);
		init();
	}

	private void init() {

	}

	/**
	 * This method can be used to set up the inner-elements within the card
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {

		mTitle = (TextView) parent.findViewById(R.id.name);
		TextView mTime = (TextView) parent.findViewById(R.id.time);				
		userPic = (ImageView) parent.findViewById(R.id.pro_pic);
		myTripTextView =  (TextView) parent.findViewById(R.id.myTripTextView);
		// The id text stays hidden unless myCard makes it visible further down.
		myTripTextView.setText(objId);

		mTitle.setText(name);
		mTime.setText(time);

		// A null or empty URL shows the default person picture. Otherwise Picasso shows person2
		// while loading and the cancel icon if loading fails, and passes the image through
		// CircleTransform.
		if (picUrl != null && !picUrl.equals("")) {
			Picasso.with(getContext()).load(picUrl).placeholder(R.drawable.person2).error(R.drawable.ic_action_cancel).transform(new CircleTransform()).into(userPic);
		} else {
			userPic.setImageResource(R.drawable.person2);
		}	

		contactButton = (Button) parent.findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both flags must be true; if either is false the else branch below sends the user
				// to LoginActivity.
				if (Util.getSharedPrefBool("isLoggedIn", context) && Util.getSharedPrefBool("isNumberVerified", context)) {
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Trip");
					// Filtering on objectId narrows the query to this card's trip; an empty result
					// list does nothing.
					query.whereEqualTo("objectId", objId);
					query.findInBackground(new FindCallback<ParseObject>() {

						public void done(List<ParseObject> tripObjects, ParseException e) {
							if (e == null) 
							{ for (ParseObject p : tripObjects)

							{
								// The creator_name and time columns must be set, since toString is
								// called on their values; pdate takes Date.toString's text form.
								pName = p.get("creator_name").toString();
								Date date = p.getDate("time");
								pdate = date.toString();

								// Read from preferences here, but overwritten by the Parse user's
								// name before the feed request is built.
								cName = Util.getNumberPrefStr("cName", getContext());

								// throws when the trip has no linked creator user
								try{
									p.get("creator_user").toString();
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
									if(Util.getSharedPrefBool("isNumberVerified", context))
									{

										try
										{

											// If trip_data is missing, the toString call throws
											// and the catch below leaves pNum, addr and fbLink as
											// they were.
											JSONObject tripdata = p.getJSONObject("trip_data");
											String tripDataString = tripdata.toString();
											Gson gson = new Gson();
											ResponseJsonReader responseJsonReader = gson.fromJson(tripDataString, ResponseJsonReader.class);
											pNum = responseJsonReader.getPersonPhone();
											addr = responseJsonReader.getCreator_address();
											fbLink = responseJsonReader.getFb_profile();
										}
										catch (NullPointerException ex1)
										{
											ex1.printStackTrace();
										}	

										// A missing or "NA" number marks a trip with no phone. Then the
										// request goes to the feed endpoint instead of showing a
										// dialog.
										if(pNum != null && !pNum.equals("NA"))
										{
											// The screen shows the creator's phone number in its
											// contact dialog.
											tripsThisWeek.showContactDialog(pNum);
										}
										else
										{
											// The current Parse user's name and phone_number
											// become the connector fields of the request.
											cName = ParseUser.getCurrentUser().get("name").toString();
											cNum = ParseUser.getCurrentUser().getNumber("phone_number").toString();

											// Posts the trip and connector details as body
											// parameters to the URL in the feed_url string
											// resource; the callback runs once the request
											// completes.
											Ion.with(getContext())
											.load(getContext().getString(R.string.feed_url))
											.setBodyParameter("creator_name",pName)
											.setBodyParameter("cr_fb_link",fbLink)
											.setBodyParameter("trip_date",pdate)
											.setBodyParameter("connector_name",cName)
											.setBodyParameter("connector_phone",cNum)
											.setBodyParameter("objectId", objId)
											.asString()
											.setCallback( new FutureCallback<String>(){
												// A failed request shows an error instead of the note.
												public void onCompleted(Exception e, String result){
													Toast.makeText(getContext(), e != null ? "Error: please try again" : "Tripmate has noted your requirement and will contact you shortly to start your shared-trip", Toast.LENGTH_LONG).show();
												}
											});											
										}

									}
									else
									{
										// Mark the contact as pending so the event sent after
										// verification re-runs this click.
										contactPending = true;
										tripsThisWeek.showNumVerifyDialog();
									}
								}		   			    
							}
							}
							else {
								Log.d("This", "Error: " + e.getMessage());
								Util.toastShort("Error: please try again", context);
							}
						}
					});  	
				} else {
					// Not logged in or not verified, so remember the click for dialogCallback to
					// replay after LoginActivity.
					contactPending = true;
					Intent intent = new Intent(tripsThisWeek, LoginActivity.class);
					tripsThisWeek.startActivity(intent);
				}
			}

		});

		mDistanceTextView = (TextView) parent.findViewById(R.id.distance);
		// Rounds to two decimals, e.g. 3.14159 becomes 314.159, rounds to 314, and displays as
		// "3.14 km away".
		double finalValue = Math.round(distance * 100.0) / 100.0;
		mDistanceTextView.setText(Double.toString(finalValue) + " km away");

		mDiffTimeTextView = (TextView) parent.findViewById(R.id.diffTimeTextView);
		mDiffTimeTextView.setText(diffTimeString);

		//top text view - to know id
		if(myCard)
		{
			// For the user's own trip only the id is shown, with no contact button and no time
			// difference.
			myTripTextView.setVisibility(View.VISIBLE);
			contactButton.setVisibility(View.GONE);
			mDiffTimeTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * Offers a Facebook login with the public_profile permission through Parse. A null user stores
	 * isLoggedIn as false; any other user sets it to true and has the screen link the user and
	 * fetch the Facebook details.
	 */
	private void showLoginBox() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this.tripsThisWeek);

		alert.setTitle("Login required");
		alert.setMessage("FB login");

		alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				List<String> permissions = Arrays.asList("public_profile");
				ParseFacebookUtils.logIn(permissions, tripsThisWeek, new LogInCallback() {
					@Override
					public void done(final ParseUser user, ParseException err) {
						if (user == null) {
							Util.setSharePref("isLoggedIn", false, context);
							Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
						} else if (user.isNew()) {
							Util.setSharePref("isLoggedIn", true, context);
							tripsThisWeek.linkUser(user);
							tripsThisWeek.getFbDetails();
							Log.d("MyApp", "User signed up and logged in through Facebook!");
						} else {
							Util.setSharePref("isLoggedIn", true, context);
							tripsThisWeek.linkUser(user);
							tripsThisWeek.getFbDetails();
							Log.d("MyApp", "User logged in through Facebook!");
						} 
					}
				});
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}	

	public void setActivityObject(TripsThisWeek tripsThisWeek) {
		this.tripsThisWeek = tripsThisWeek;
	}	

	public void setDistance(double distance) {
		this.distance = distance;
	}	

	public void setDiffTime(String diffTimeString) {
		this.diffTimeString = diffTimeString;
	}	

	public void setTripObject(ParseObject tripObject) {
		this.tripObject = tripObject;
	}

	public ParseObject getTripObject() {
		return this.tripObject;
	}	

	public void setMyCard(boolean myCard) {
		this.myCard = myCard;
	}		

	/**
	 * A FOUNDTRIP_CONTACT event replays the contact click of the card that sent the user to
	 * log in or verify the number; only a rendered card can have done so.
	 */
	@Subscribe
	public void dialogCallback(MyDialog.Callback c) {
		switch (c) {
		case FOUNDTRIP_CONTACT:
			if (contactPending) {
				contactPending = false;
				this.contactButton.performClick();
			}
			break;
		// Any other Callback value shows the error toast on this card.
		default:
			Util.toastShort("Error: please try again", context);
		break;
		}
	}	

}
