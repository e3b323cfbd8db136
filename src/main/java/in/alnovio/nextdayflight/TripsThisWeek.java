/*
 * Shows cab-sharing trips from the Parse "Trip" class that start between today at 00:01 and six
 * days ahead at 23:59, within 10 km of a location passed in the launching Intent. Each trip
 * becomes a card with a shortened creator name, a date and time label, the gap to the requested
 * pickup time and the distance. The intent's hour and minute strings serve both as that reference
 * time and as defaults when a trip is created. The create button runs a chain of checks and
 * dialogs: Facebook login, phone verification through Cognalys, a date picker, a lookup of the
 * user's own trip on that day, and then an update or create dialog that saves a Trip. Public
 * methods such as showContactDialog, sendCall and sendSms look up a trip creator's phone number
 * and start a call or SMS intent, while registration on the Otto bus lets dialog callbacks restart
 * the create flow.
 */
package in.alnovio.nextdayflight;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.matesnetwork.callverification.Cognalys;
import com.matesnetwork.interfaces.VerificationListner;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import in.alnovio.nextdayflight.Utils.ResponseJsonReader;
import in.alnovio.nextdayflight.Utils.Util;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is subscribed to MainApplication.bus from onCreate until onDestroy, so
 * dialogCallback receives TripsThisWeekDialog.Callback events posted while the screen exists.
 * Every Parse and Facebook call here runs in the background, and its callback reads and writes
 * views and fields of this instance.
 */
public class TripsThisWeek extends ActionBarActivity {

    private Button mCreateTripButton;
    private ProgressDialog progress;
    /**
     * This is the search centre, built from the latitude and longitude extras. It is used for the
     * 10 km trip query, the distance shown on each card and the location stored on new trips.
     */
    private ParseGeoPoint myLocation = null;
    private CardArrayAdapter mCardArrayAdapter;
    private CardListView tripListView;

    /**
     * This list backs the card adapter. The trip query appends to it and then notifies the
     * adapter, and onDestroy walks it to unregister each card from the bus.
     */
    private ArrayList<Card> cards = new ArrayList<>();

    private Context context;
    private TripsThisWeek activity;

    private ActionBar actionBar;


    /**
     * pdate, pNum, addr and fbLink are overwritten for each trip in the list loop. cName and cNum
     * are set by the call button of the contact dialog, pic by fetchContactDetails, and curObjId
     * holds the current user's objectId.
     */
    String fbLink;
    String pdate;
    String pickupLoc;
    String pNum;
    String cNum;
    String cName;
    String addr;
    String pName;
    String pic;
    String curObjId;

    TimePicker mPickupTimePicker;
    private CountDownTimer countDownTimer;

    FragmentManager fragmentManager;
    String city;
    /**
     * hour and minute hold the requested pickup time as strings from the intent extras. Each use
     * parses them with Integer.parseInt, so a missing or non-numeric extra throws at that point.
     */
    String hour;
    String minute;
    /**
     * fetchContactDetails writes this before its user query starts, and the query callback reads
     * it back as the SMS body.
     */
    String smsMessage;

    /**
     * This starts as the moment the activity object is created. onCreate moves it to the same time
     * tomorrow at the requested hour and minute, and the seconds are left as they were.
     */
    final Date createTime = new Date();
    /**
     * These two dates bound the week window used by the trip list and by showCreateTripDialog.
     * They run from today at 00:01 to six days from now at 23:59.
     */
    Date tomorrowStartDate;
    Date tomorrowDate2359;
    String tomDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_trips);

        context = getApplicationContext();
        activity = this;
        // This registration pairs with the unregister call in onDestroy. Without it,
        // dialogCallback never receives Callback events.
        MainApplication.bus.register(this);
        // Set up the action bar.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        fragmentManager = getFragmentManager();

        //when user clicks to create a new trip
        mCreateTripButton = (Button) findViewById(R.id.createTripButton);

        // getExtras() returns null when the Intent carries no extras, so this screen must be
        // launched with hour, minute, latitude, longitude, city and pickupLoc.
        hour = getIntent().getExtras().getString("hour");
        minute = getIntent().getExtras().getString("minute");
        double latitude = getIntent().getExtras().getDouble("latitude");
        double longitude = getIntent().getExtras().getDouble("longitude");
        city = getIntent().getExtras().getString("city");
        pickupLoc = getIntent().getExtras().getString("pickupLoc");

        // Date.setDate is lenient, so adding one day on the last day of a month rolls into the
        // next month. For example, 31 January plus one gives 1 February.
        createTime.setDate(createTime.getDate()+1);
        createTime.setHours(Integer.parseInt(hour));
        createTime.setMinutes(Integer.parseInt(minute));


        myLocation = new ParseGeoPoint(latitude, longitude);

        // This is the end of the search window: six days from now at 23:59, with the seconds and
        // milliseconds kept from the current time. An activity created on 10 March at 14:20:05
        // gets 16 March at 23:59:05.
        tomorrowDate2359 = new Date();
        tomorrowDate2359.setDate(tomorrowDate2359.getDate()+6);
        tomorrowDate2359.setHours(23);
        tomorrowDate2359.setMinutes(59);
        Log.d("Date", "Tmdate: " + tomorrowDate2359);
        // tomDate formats that end day as day/month/year without zero padding. It adds 1 to the
        // zero-based month and 1900 to the years-since-1900 value, so 16 March 2024 gives
        // "16/3/2024". It is the date label in the new-trip dialog and the date sent in contact
        // messages.
        tomDate = tomorrowDate2359.getDate()
                +"/" +(tomorrowDate2359.getMonth() + 1)
                +"/" +(tomorrowDate2359.getYear() + 1900);
        Log.d("Date","date:"+tomDate);

        tripListView = (CardListView) findViewById(R.id.trips_card_list);
        // The adapter is attached while cards is still empty. The query results are later added to
        // that same list, and the adapter is notified.
        createCardList();

        // Cloning keeps the year, month and seconds of the end bound, so only the day, hour and
        // minute have to change.
        tomorrowStartDate = (Date) tomorrowDate2359.clone();
        // The start bound is the end bound moved back six days. setDate is lenient, so a result
        // below 1 rolls back into the month before the end bound's, which is the current month.
        tomorrowStartDate.setDate(tomorrowDate2359.getDate()-6);
        // With the day moved back six days, this gives today at 00:01, e.g. 10 March at 00:01:05
        // for the example above.
        tomorrowStartDate.setHours(0);
        tomorrowStartDate.setMinutes(1);
        Log.d("Date", "Tdate: "+tomorrowStartDate);

        // The query matches trips strictly inside the window whose creator_location lies within 10
        // km of myLocation, ordered earliest first.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Trip");
        query.whereGreaterThan("time", tomorrowStartDate);
        query.whereLessThan("time", tomorrowDate2359);
        query.whereWithinKilometers("creator_location", myLocation, 10.0);
        query.orderByAscending("time");


        // The create flow branches three ways. A user who is not logged in gets the Facebook
        // access dialog. A logged-in but unverified user gets the number verification dialog,
        // which clicks this button again on success. A verified user gets the date picker. Both
        // flags are read from shared preferences on every click, so a later performClick checks
        // them again.
        mCreateTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocation != null) {
                    if (Util.getSharedPrefBool("isLoggedIn", TripsThisWeek.this)) {
                        if (Util.getSharedPrefBool("isNumberVerified", context)) {
                            showCreateTripDialogGenericDate(myLocation);
                        } else {
                            showCreateTripNumVerifyDialog();
                        }
                    } else {
                        MyDialog fbLoginDialog = new MyDialog(TripsThisWeek.this,
                                R.layout.dialog_fb_access, MyDialog.Callback.FOUNDTRIP_CREATE);
                        fbLoginDialog.show();
                    }
                } else {
                    Util.toastLong("Unable to fetch location. Please check settings", context);
                }
            }
        });

        // The spinner covers the background query and is dismissed first in its callback, whether
        // the query succeeds or fails.
        progress = new ProgressDialog(this);
        progress.setMessage("Finding people to share your airport ride...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> tripObjects, ParseException e) {
                progress.dismiss();
                if (e == null) {
                    // The empty-state text is shown only for an empty result, and the loop below
                    // then adds no cards.
                    if (tripObjects.size()<1){
                        TextView mNoTripTextView = (TextView) findViewById(R.id.noTripTextView);
                        mNoTripTextView.setVisibility(View.VISIBLE);
                    }

                    String objId;
                    Date date;
                    String picUrl;

                    for (ParseObject p : tripObjects) {
                        // creator_name must be present, because toString on a missing value
                        // throws. "Asha Rao" becomes "Asha R.", three words such as "A B C" become
                        // "A B." with the third dropped, and a single word stays unchanged.
                        String name = p.get("creator_name").toString();
                        String[] n = name.split(" ");
                        // shorten the last name to its initial when there is one
                        if (n.length > 1) {
                            n[1] = String.valueOf(n[1].charAt(0));
                            name = n[0] + " " + n[1] + ".";
                        }
                        objId = p.getObjectId();
                        date = p.getDate("time");
                        picUrl = p.getString("profile_pic_url");

                        // pdate and the trip_data values below are activity fields overwritten on
                        // each pass, so after the loop they hold the last trip's values. The card
                        // setup below does not read them.
                        pdate = date.toString();
                        //parsing trip_data
                        try {
                            // A trip without trip_data makes tripdata null. The resulting
                            // NullPointerException is caught, so the card is still built.
                            JSONObject tripdata = p.getJSONObject("trip_data");
                            String tripDataJson = tripdata.toString();
                            Gson gson = new Gson();
                            ResponseJsonReader responseJsonReader = gson.fromJson(tripDataJson, ResponseJsonReader.class);
                            pNum = responseJsonReader.getPersonPhone();
                            addr = responseJsonReader.getCreator_address();
                            fbLink = responseJsonReader.getFb_profile();

                        } catch (NullPointerException e1) {
                            e1.printStackTrace();
                        }

                        ParseGeoPoint creatorLocation = p.getParseGeoPoint("creator_location");
                        TripsThisWeekCard t = new TripsThisWeekCard(getApplicationContext());
                        t.setName(name);
                        t.setObjId(objId);
                        String mh = null;
                        // getMonth is zero-based, so mt runs from 1 to 12; a trip in August gives
                        // 8 and "Aug". Not all labels have three letters: July and September
                        // become "July" and "Sept".
                        int mt = date.getMonth() + 1;
                        if (mt == 1) {
                            mh = "Jan";
                        } else if (mt == 2) {
                            mh = "Feb";
                        } else if (mt == 3) {
                            mh = "Mar";
                        } else if (mt == 4) {
                            mh = "Apr";
                        } else if (mt == 5) {
                            mh = "May";
                        } else if (mt == 6) {
                            mh = "Jun";
                        } else if (mt == 7) {
                            mh = "July";
                        } else if (mt == 8) {
                            mh = "Aug";
                        } else if (mt == 9) {
                            mh = "Sept";
                        } else if (mt == 10) {
                            mh = "Oct";
                        } else if (mt == 11) {
                            mh = "Nov";
                        } else if (mt == 12) {
                            mh = "Dec";
                        }
                        int dt = date.getDate();
                        int searchedTripHour = date.getHours();
                        int searchedTripMinutes = date.getMinutes();

                        String hr;
                        String s;
                        // hour / 10 >= 1 holds for hours of 10 or more. Smaller values get a
                        // leading zero through string concatenation, since 0 + "7" is "07". A trip
                        // on 9 August at 7:05 is labelled "Aug 9 07:05".
                        if (searchedTripHour / 10 >= 1) {
                            hr = Integer.toString(searchedTripHour);
                        } else {
                            hr = 0 + Integer.toString(searchedTripHour);
                        }
                        if (searchedTripMinutes / 10 >= 1) {
                            s = Integer.toString(searchedTripMinutes);
                        } else {
                            s = 0 + Integer.toString(searchedTripMinutes);
                        }

                        t.setTime(mh + " " + dt + " " + hr + ":" + s);
                        t.setPicUrl(picUrl);

                        // The card is marked as the viewer's own when the creator's objectId
                        // equals the current user's. matches treats the current id as a regular
                        // expression, and for alphanumeric Parse ids that is an exact comparison.
                        ParseUser pU = p.getParseUser("creator_user");
                        if (ParseUser.getCurrentUser() != null) {
                            curObjId = ParseUser.getCurrentUser().getObjectId();
                            if (pU != null) {
                                if (pU.getObjectId().matches(ParseUser.getCurrentUser().getObjectId())) {
                                    t.setMyCard(true);
                                }
                            }
                        }
                        // Only hours and minutes are compared, not dates. A trip on another day of
                        // the week at the same clock time as the request therefore shows "Exact
                        // time".
                        t.setDiffTime(getDiffTimeString(searchedTripHour, searchedTripMinutes,
                                Integer.parseInt(hour),Integer.parseInt(minute)));
                        t.setActivityObject(TripsThisWeek.this);
                        // The distance is in kilometres, from the search centre to the creator's
                        // stored location.
                        t.setDistance(myLocation.distanceInKilometersTo(creatorLocation));
                        t.setTripObject(p);
                        cards.add(t);
                    }
                    // A single notify after the loop refreshes the list once for all the new
                    // cards.
                    mCardArrayAdapter.notifyDataSetChanged();
                } else {
                    // On a query error, the empty-state view is reused to show a retry message.
                    TextView mNoTripTextView = (TextView) findViewById(R.id.noTripTextView);
                    mNoTripTextView.setText("Oops, seems like our server is went to chase a cat away.\n" +
                            "Care to try again?");
                    mNoTripTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }





    // Diff in time conversion
    private String getDiffTimeString(int foundTripHour, int foundTripMinutes,
                                     int searchedHour, int searchedMinute) {
        // Both clock times are turned into minutes since midnight, and the signed difference is
        // split with integer division, which truncates toward zero. Found 10:45 against searched
        // 8:00 gives 165, or 2 and 45, and reads "2 hrs 45 mins after you". Found 9:30 gives 90
        // and reads "1 hr 30 mins later than you". Found 7:15 gives -45, with hour 0 and minute
        // -45, and reads "0 hr 45 mins before you".
        int totFoundMinutes = foundTripHour*60 + foundTripMinutes;
        int totSearchedMinutes = searchedHour*60 + searchedMinute;
        int diff = totFoundMinutes - totSearchedMinutes;
        int diffHour = diff/60;
        int diffMinute = diff%60;

        String resStr;
        if(diff>0){
            // A gap of two hours or more gets the plural "hrs" and "after you". A positive gap
            // under two hours gets "hr" and "later than you".
            if (diffHour > 1) {
                resStr = Integer.toString(diffHour) + " hrs " + Integer.toString(diffMinute) + " mins";
                resStr = resStr + " after you";
            } else {
                resStr = Integer.toString(diffHour) + " hr " + Integer.toString(diffMinute) + " mins";
                resStr = resStr + " later than you";
            }
        } else if (diff<0){
            resStr = Integer.toString((diffHour * -1)) + " hr " + Integer.toString((diffMinute * -1)) + " mins";
            resStr = resStr + " before you";
        } else {
            resStr = "Exact time";
        }
        return resStr;
    }

    private void createCardList() {
        // The adapter wraps the shared cards list and declares a single inner view type. It is
        // attached only if the layout supplied the list view.
        mCardArrayAdapter = new CardArrayAdapter(getApplicationContext(), cards);
        mCardArrayAdapter.setInnerViewTypeCount(1);

        if (tripListView != null) {
            tripListView.setAdapter(mCardArrayAdapter);
        }
    }


    @Override
    protected void onDestroy() {
        // A closed screen and its cards leave the app-wide bus, so they get no more events.
        MainApplication.bus.unregister(this);
        for (Card card : cards) {
            MainApplication.bus.unregister(card);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_found_trips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up arrow finishes the activity and returns to whatever started it. Every other item
        // gets the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A Facebook login or link started with this activity, as in linkUser, returns its result
        // here. Passing the result to ParseFacebookUtils lets that flow complete.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
    }

    /**
     * This method looks up the current user's trips inside the same week window, newest first, so
     * index 0 is the latest. Only that latest trip's day of month is compared with date. If they
     * are equal, the update dialog opens on that trip; otherwise the new-trip dialog opens. A
     * failed query only dismisses the spinner.
     */
    private void showCreateTripDialog(final Date date, final ParseGeoPoint myLocation) {

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Check if you already have a trip for tomorrow...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Trip");

        query.whereEqualTo("creator_user", ParseUser.getCurrentUser());
        query.whereGreaterThan("time", tomorrowStartDate);
        query.whereLessThan("time", tomorrowDate2359);
        query.orderByDescending("time");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> tripObjects, ParseException e) {
                progress.dismiss();
                if (e == null) {
                    if(tripObjects.size()==0){
                        showNewTripDialog(date, myLocation);
                    } else {
                        Date latestTripDate = tripObjects.get(0).getDate("time");
                        //compare last date with today
                        if(latestTripDate.getDate() == date.getDate()){
                            // present date found. Update trip
                            String creatorAdress = tripObjects.get(0).getString("creator_address");
                            showUpdateTripDialog(tripObjects.get(0), latestTripDate, myLocation, creatorAdress);
                        } else {
                            // previous trip found. Create new trip
                            showNewTripDialog(date, myLocation);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the time of an existing trip is edited. The picker starts at the trip's current hour
     * and minute, and the dialog stays open after a failed save so the user can try again.
     */
    private void showUpdateTripDialog(final ParseObject tripObject, final Date time, final ParseGeoPoint location, String address){
        Util.toastShort("We found your trip for tommorrow", context);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_update_trip);
        dialog.setTitle("Update my Airport trip");

        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) dialog.findViewById(R.id.cancelButton);
        mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView mPickupTextView = (TextView) dialog.findViewById(R.id.pickupTextView);
        TextView mDateTextView = (TextView) dialog.findViewById(R.id.dateTextView);

        mPickupTextView.setText(address);
        // This uses the same day/month/year format as tomDate, so 5 April 2024 shows as
        // "5/4/2024".
        mDateTextView.setText(time.getDate() + "/" + (time.getMonth() + 1) + "/" + (time.getYear() + 1900));

        final TimePicker mPickupTimePicker = (TimePicker) dialog.findViewById(R.id.pickupTimePicker);
        mPickupTimePicker.setCurrentHour(time.getHours());
        mPickupTimePicker.setCurrentMinute(time.getMinutes());
        mPickupTimePicker.setIs24HourView(true);

        //if button is clicked, update the trip time
        Button mUpdateTripButton = (Button) dialog.findViewById(R.id.updateTripButton);
        mUpdateTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser pUser = ParseUser.getCurrentUser();
                String name = pUser.get("name").toString();

                // time is the Date read from tripObject. It is changed in place, keeping its day
                // and taking the hour and minute from the picker, and is then put back under
                // "time".
                time.setHours(mPickupTimePicker.getCurrentHour());
                time.setMinutes(mPickupTimePicker.getCurrentMinute());
                tripObject.put("time", time);

                tripObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Util.toastLong("Trip updated successfully", context);
                            dialog.dismiss();
                        } else {
                            Util.toastLong("Error in updated trip", context);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * This creation dialog is prefilled with the pickup place from the intent, tomDate, and the
     * intent's hour and minute. The saved Trip holds the time, the shortened name, a pointer to
     * the creator, the location and the user's profile_pic_url.
     */
    private void showNewTripDialog(final Date time, final ParseGeoPoint location) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_create_trip);
        dialog.setTitle("Create my Airport trip");

        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) dialog.findViewById(R.id.cancelButton);
        mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView mPickupTextView = (TextView) dialog.findViewById(R.id.pickupTextView);
        TextView mDateTextView = (TextView) dialog.findViewById(R.id.dateTextView);

        mPickupTextView.setText(pickupLoc);
        mDateTextView.setText(tomDate);


        final TimePicker mPickupTimePicker = (TimePicker) dialog.findViewById(R.id.pickupTimePicker);
        mPickupTimePicker.setCurrentHour(Integer.parseInt(hour));
        mPickupTimePicker.setCurrentMinute(Integer.parseInt(minute));
        mPickupTimePicker.setIs24HourView(true);

        //if button is clicked, create the trip
        Button mCreateTripBUtton = (Button) dialog.findViewById(R.id.createTripButton);
        mCreateTripBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser pUser = ParseUser.getCurrentUser();
                // The current user must have a name, such as the one getFbDetails stores, because
                // toString on a missing value throws.
                String name = pUser.get("name").toString();
                ParseObject trip = new ParseObject("Trip");
                // The Date passed in is modified in place: its day stays, and its hour and minute
                // come from the picker.
                time.setHours(mPickupTimePicker.getCurrentHour());
                time.setMinutes(mPickupTimePicker.getCurrentMinute());
                trip.put("time", time);
                trip.put("creator_name", trimName(name));
                trip.put("creator_user", pUser);
                trip.put("creator_location", location);
                trip.put("profile_pic_url", ParseUser.getCurrentUser().get("profile_pic_url"));

                trip.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Util.toastLong("Trip created successfully", context);
                            dialog.dismiss();
                        } else {
                            Util.toastLong("Error in creating trip", context);
                        }
                    }
                });
            }

        });
        dialog.show();
    }

    /**
     * This keeps the first word of the name and, when there is a second word, adds that word's
     * first letter and a dot. "Asha Rao" becomes "Asha R." and "Asha" stays "Asha". The '\0' value
     * marks that there is no second word. It shortens names the same way as the list loop in
     * onCreate.
     */
    private String trimName(String name) {
        String[] splitName = name.split(" ");
        String trimmedName = splitName[0];
        char lnameFirstChar = '\0';
        if(splitName.length > 1){
            lnameFirstChar = splitName[1].charAt(0);
        }
        if(lnameFirstChar != '\0'){
        trimmedName = splitName[0] + " " + lnameFirstChar + ".";
        }
        return trimmedName;
    }

    /**
     * This links the current Parse user to Facebook with only the public_profile permission, and
     * the outcome is only logged. The login round trip finishes through onActivityResult.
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

    /**
     * This sends a Graph "me" request on the Facebook session held by ParseFacebookUtils. On
     * success it copies the name and a large profile picture URL, built from the Facebook id, into
     * the current ParseUser and saves it in the background, reporting the result in a toast.
     */
    public void getFbDetails() {
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    JSONObject userProfile = new JSONObject();
                    try {
                        try {
                            userProfile.put("facebookId", user.getId());
                            userProfile.put("name", user.getName());
                        } catch (Exception e) {

                        }
                        // A JSONException from any put here jumps to the catch below, which only
                        // logs. In that case the ParseUser update is skipped.
                        if (user.getProperty("email") != null) {
                            userProfile.put("email", (String) user.getProperty("email"));
                        }

                        // Get gender
                        if (user.getProperty("gender") != null) {
                            userProfile.put("gender", (String) user.getProperty("gender"));
                        }

                        if (user.getProperty("gender") != null) {
                            userProfile.put("gender", (String) user.getProperty("gender"));
                        }
                        ParseUser pUser = ParseUser.getCurrentUser();
                        pUser.put("name", user.getName());
                        // The picture URL is the Graph API picture endpoint for the user's
                        // Facebook id with type=large, so no extra request is needed to get it.
                        pUser.put("profile_pic_url", "https://graph.facebook.com/" +
                                user.getId() + "/picture?type=large");

                        pUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Util.toastLong("User facebook Verified.", context);
                                } else {
                                    Util.toastLong("Error in saving user", context);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("Facebook parsing data", "Error parsing returned user data.");
                    }

                } else if (response.getError() != null) {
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

    /**
     * sendSms and sendCall only choose the mode string. fetchContactDetails does the lookup and
     * starts the intent.
     */
    public void sendSms( ParseObject tripObject, JSONObject myTripData) {
        fetchContactDetails(tripObject, "sms",myTripData);
    }

    public void sendCall(ParseObject tripObject, JSONObject myTripData) {
        fetchContactDetails(tripObject, "call",myTripData);
    }

    /**
     * Contact dialog for a trip card. Both buttons require the isNumberVerified preference;
     * without it they open a number verification TripsThisWeekDialog tagged FOUNDTRIP_SMS, a value
     * that dialogCallback takes no action on.
     */
    public void showContactDialog(final ParseObject tripObject) {
        final Dialog contactDialog = new Dialog(this);
        contactDialog.setContentView(R.layout.dialog_send_sms);
        contactDialog.setTitle("Contact Cabmate");



        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) contactDialog.findViewById(R.id.cancelButton);
            mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    contactDialog.dismiss();
            }
        });

        Button mCallButton = (Button) contactDialog.findViewById(R.id.callButton);
        Button mSmsButton = (Button) contactDialog.findViewById(R.id.smsButton);

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //iniatiate the call
                if(Util.getSharedPrefBool("isNumberVerified", context)) {
                    contactDialog.dismiss();
                    // The call path also stores the viewer's name and phone_number in cName and
                    // cNum, so phone_number must exist on the user, as it does after verification.
                    // The time string is tomDate, then "\nTime: ", then hour:minute unpadded, e.g.
                    // "16/3/2024\nTime: 9:5".
                    JSONObject myTripObject = new JSONObject();
                    try {
                        myTripObject.put("name", ParseUser.getCurrentUser().get("name"));
                        cName = ParseUser.getCurrentUser().get("name").toString();
                        cNum = ParseUser.getCurrentUser().get("phone_number").toString();
                        myTripObject.put("time", tomDate+"\nTime: "+hour+":"+minute);
                        myTripObject.put("location", pickupLoc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.sendCall(tripObject, myTripObject);
                } else {
                    Util.toastLong("You need to verify your number", context);
                    TripsThisWeekDialog numVer = new TripsThisWeekDialog(TripsThisWeek.this,
                            R.layout.dialog_num_ver, TripsThisWeekDialog.Callback.FOUNDTRIP_SMS);
                    numVer.show();
                }
            }
        });

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //iniatiate the send Sms
                if(Util.getSharedPrefBool("isNumberVerified", context)) {
                    contactDialog.dismiss();
                    JSONObject myTripObject = new JSONObject();
                    try {
                        myTripObject.put("name", ParseUser.getCurrentUser().get("name"));
                        // The SMS format puts the time first, so the same values give
                        // "9:5,16/3/2024". fetchContactDetails builds its message only from
                        // location and name.
                        myTripObject.put("time", hour+":"+minute+","+tomDate);
                        myTripObject.put("location", pickupLoc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.sendSms(tripObject, myTripObject);
                } else {
                    Util.toastLong("You need to verify your number", context);
                    TripsThisWeekDialog numVer = new TripsThisWeekDialog(TripsThisWeek.this,
                            R.layout.dialog_num_ver, TripsThisWeekDialog.Callback.FOUNDTRIP_SMS);
                    numVer.show();
                }
            }
        });
        contactDialog.show();
    }

    /**
     * This variant takes a ready number. The call button uses ACTION_CALL, which dials straight
     * away and needs the CALL_PHONE permission. The SMS button opens the messaging app with a
     * fixed body and leaves the dialog open.
     */
    public void showContactDialog(final String num) {
        final Dialog contactDialog = new Dialog(this);
        contactDialog.setContentView(R.layout.dialog_send_sms);
        contactDialog.setTitle("Contact Cabmate");

        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) contactDialog.findViewById(R.id.cancelButton);
        mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDialog.dismiss();
            }
        });

        Button mCallButton = (Button) contactDialog.findViewById(R.id.callButton);
        Button mSmsButton = (Button) contactDialog.findViewById(R.id.smsButton);

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //iniatiate the call
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //iniatiate the send Sms
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:" + num));
                sendIntent.putExtra("sms_body",
                        "Hi, got your contact from Dropper. I would like to share cab with you for Airport. Are you still looking for cabmate?");
                startActivity(sendIntent);
            }
        });
        contactDialog.show();
    }


    /**
     * The SMS text is built from the viewer's details first, and then the trip creator's user is
     * fetched by objectId to read phone_number, name and profile_pic_url. In call mode those
     * values are saved to preferences and the number is dialled; in sms mode the composer opens
     * with smsMessage. Every outcome of the fetch dismisses the spinner.
     */
    private void fetchContactDetails(ParseObject tripObject, final String callOrSms, JSONObject myTripDetails) {

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Please wait...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        try {
            // JSONObject.get throws JSONException for a missing key instead of returning null. An
            // absent location or name therefore goes to the catch, and smsMessage keeps whatever
            // it held before.
            if(myTripDetails.get("location") != null) {
                smsMessage = "Hi,\n" +
                        "We can share a cab to airport. " + "I'm traveling from, \n "+
                        myTripDetails.get("location") + ",\n"+ "around same time. \n\n" + " " +
                        "Regards, \n" + myTripDetails.get("name");
            }
            Log.d("DateTime", "time: " + myTripDetails.get("time"));
            Log.d("DateTime", "date: " + tripObject.getDate("time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParseUser creator_user = tripObject.getParseUser("creator_user");
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.getInBackground(creator_user.getObjectId(), new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                // The creator's account may be gone, or the network down.
                if (e != null) {
                    progress.dismiss();
                    Util.toastLong("Error: please try again", context);
                    return;
                }
                String number = object.get("phone_number").toString();
                String name = object.get("name").toString();
                pic = object.getString("profile_pic_url");
                // matches tests the whole string as a regular expression, so the two plain
                // literals match only the exact mode strings passed by sendCall and sendSms.
                if(callOrSms.matches("call")){
                    progress.dismiss();
                    // The called creator's number, name and picture URL are saved under these keys
                    // before dialling starts.
                    Util.setNumberPref("number", number, context);
                    Util.setNumberPref("nameUser", name, context);
                    Util.setNumberPref("namePic", pic, context);
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + number));
                    startActivity(intent);
                } else if(callOrSms.matches("sms")) {
                    progress.dismiss();
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // The second setData replaces the first, so the intent opens "smsto:" plus the
                    // number, with smsMessage as sms_body.
                    sendIntent.setData(Uri.parse("sms:"));
                    sendIntent.setData(Uri.parse("smsto:" + number));
                    sendIntent.putExtra("sms_body", smsMessage);
                    startActivity(sendIntent);
                }
            }
        });
    }


    /**
     * Receives callbacks posted on the bus. FOUNDTRIP_CREATE clicks the create button again, so
     * the login and verification checks rerun after that dialog finishes. The three contact values
     * fall through to break without any action, and any other value shows the error toast.
     */
    @Subscribe
    public void dialogCallback(TripsThisWeekDialog.Callback c) {
        switch (c) {
            case FOUNDTRIP_SMS:
            case FOUNDTRIP_CALL:
            case FOUNDTRIP_CONTACT:
                break;
            case FOUNDTRIP_CREATE:
                mCreateTripButton.performClick();
                break;
            default:
                Util.toastShort("Error: please try again", context);
        }
    }

    public void showFbLoginDialog(){
        TripsThisWeekDialog fbLoginDialog = new TripsThisWeekDialog(this,
                R.layout.dialog_fb_access, TripsThisWeekDialog.Callback.FOUNDTRIP_CONTACT);
        fbLoginDialog.show();
    }

    /**
     * The verification dialog opens unless Cognalys reports "+357" as the country code, in which
     * case only a toast appears.
     */
    public void showNumVerifyDialog() {
        Util.toastLong("You need to verify your number", context);
        TripsThisWeekDialog numVer = new TripsThisWeekDialog(TripsThisWeek.this,
                R.layout.dialog_num_ver, TripsThisWeekDialog.Callback.FOUNDTRIP_SMS);
        if("+357".equals(Cognalys.getCountryCode(context))){
            Util.toastLong("Please check your sim network for number verification.",context);
        } else {
            numVer.show();
        }
    }

    /**
     * Verification dialog used from the create flow. A 10-character number locks the input, starts
     * a 60-second countdown and calls Cognalys. On success the isNumberVerified flag is saved at
     * once, and the number is stored as a Long in phone_number. Once that save works, the dialog
     * closes and the create button is clicked again, which now passes the check and opens the date
     * picker.
     */
    private void showCreateTripNumVerifyDialog() {
        //custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_num_ver);
        dialog.setTitle("Just one step...");
        final TextView view = (TextView) dialog.findViewById(R.id.messageTextView);
        final EditText phoneNumbTv = (EditText) dialog.findViewById(R.id.ph_et);
        final TextView timertv = (TextView) dialog.findViewById(R.id.timer_tv);
        final TextView waitTextView = (TextView) dialog.findViewById(R.id.waitTextView);
        final TextView country_code_tv = (TextView) dialog.findViewById(R.id.country_code_tv);

        country_code_tv.setText(Cognalys.getCountryCode(getApplicationContext()));

        dialog.findViewById(R.id.verifybutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input must be exactly 10 characters. The country code is shown separately
                // from Cognalys and is not part of the input.
                if(phoneNumbTv.getText().toString().length() != 10 ){
                    Util.toastShort("Please enter a valid number",
                            context);
                    return;
                }

                if (!TextUtils.isEmpty(phoneNumbTv.getText().toString())) {

                    timertv.setVisibility(View.VISIBLE);
                    waitTextView.setVisibility(View.VISIBLE);

                    // The button and field stay disabled until the verification fails or the
                    // number can't be saved. onFinish of the timer only hides the countdown.
                    dialog.findViewById(R.id.verifybutton).setEnabled(false);
                    dialog.findViewById(R.id.ph_et).setEnabled(false);
                    // The timer runs for 60 seconds and ticks every second. timertv shows whole
                    // seconds left, so 59500 ms shows "59".
                    countDownTimer = new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            timertv.setText("" + millisUntilFinished / 1000);
                        }

                        public void onFinish() {
                            timertv.setVisibility(View.GONE);

                        }
                    }.start();

                    Cognalys.verifyMobileNumber(
                            TripsThisWeek.this,
                            "YOUR_COGNALYS_ACCESS_TOKEN",
                            "YOUR_COGNALYS_APP_ID",
                            phoneNumbTv.getText().toString(),
                            new VerificationListner() {
                                @Override
                                public void onVerificationStarted() {

                                }

                                @Override
                                public void onVerificationSuccess() {
                                    Util.toastLong("Number verification success", context);
                                    countDownTimer.cancel();
                                    timertv.setVisibility(View.GONE);
                                    Util.setSharePref("isNumberVerified", true, context);
                                    ParseUser pUser = ParseUser.getCurrentUser();
                                    pUser.put("phone_number",
                                            Long.parseLong(phoneNumbTv.getText().toString()));
                                    pUser.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Util.toastLong("User verified successfully", context);
                                                dialog.dismiss();
                                                mCreateTripButton.performClick();
                                            } else {
                                                Util.toastLong("Please try again", context);
                                                dialog.findViewById(R.id.verifybutton).setEnabled(true);
                                                dialog.findViewById(R.id.ph_et).setEnabled(true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onVerificationFailed(ArrayList<String> errorList) {
                                    // On failure, the lock on the button and field is undone, the
                                    // countdown stops, and each error message from Cognalys is
                                    // logged.
                                    countDownTimer.cancel();
                                    timertv.setVisibility(View.GONE);
                                    waitTextView.setVisibility(View.GONE);
                                    dialog.findViewById(R.id.verifybutton).setEnabled(true);
                                    dialog.findViewById(R.id.ph_et).setEnabled(true);
                                    for (String error : errorList) {
                                        Log.d("abx", "error:" + error);
                                    }
                                    Util.toastLong("Number verification FAILED, please try again.", context);
                                }
                            });
                }
                else {
                    Util.toastLong("Please enter your phone number to verify",
                            getApplicationContext());
                }
            }

        });

        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countDownTimer is a field and stays null until the first verify attempt, so it
                // is checked before cancel.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Date-based create flow: after a day is picked, the current user's trip on that day decides
     * between the time dialog for a new trip and the update dialog.
     */
    private void showCreateTripDialogGenericDate(final ParseGeoPoint myLocation) {

        //custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_date_picker);
        dialog.setTitle("Travel Date");

        final DatePicker mDatePicker = (DatePicker) dialog.findViewById(R.id.pickupDatePicker);
        // The minimum is one second before now, so today stays selectable while past days are
        // blocked.
        mDatePicker.setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();

        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) dialog.findViewById(R.id.cancelButton);
        mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //if button is clicked, look for an existing trip on the picked date
        Button mOkBUtton = (Button) dialog.findViewById(R.id.okButton);
        mOkBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ProgressDialog progress = new ProgressDialog(TripsThisWeek.this);
                progress.setMessage("Check if you already have a trip for tomorrow...");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.show();

                // This builds the picked day at 00:00:01. For 20 March 2024 the steps are day 1,
                // month 2, year 124 and then day 20, which gives 20 March 2024 at 00:00:01.
                final Date date = new Date();
                date.setMinutes(0);
                date.setHours(0);
                date.setSeconds(1);
                // The year from DatePicker is absolute, while Date.setYear expects years since
                // 1900. That is why 1900 is subtracted. The day is set last, from the 1st, so that
                // no step rolls over into another month.
                date.setDate(1);
                date.setMonth(mDatePicker.getMonth());
                date.setYear(mDatePicker.getYear() - 1900);
                date.setDate(mDatePicker.getDayOfMonth());
                // The upper bound is 23:59 on the same day, with the current seconds kept, so the
                // two bounds cover that one day.
                Date date2359 = new Date();
                date2359.setDate(1);
                date2359.setMonth(mDatePicker.getMonth());
                date2359.setYear(mDatePicker.getYear() - 1900);
                date2359.setDate(mDatePicker.getDayOfMonth());
                date2359.setHours(23);
                date2359.setMinutes(59);

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Trip");

                query.whereEqualTo("creator_user", ParseUser.getCurrentUser());
                query.whereGreaterThan("time", date);
                query.whereLessThan("time", date2359);
                query.orderByDescending("time");
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> tripObjects, ParseException e) {
                        progress.dismiss();
                        if (e == null) {
                            // With no trip that day, the date picker closes and the time dialog
                            // opens with date as the trip's day. When a trip is found on the same
                            // day, the update dialog opens. On a query error only the spinner
                            // closes, and the date dialog stays up.
                            if (tripObjects.size() == 0) {
                                dialog.dismiss();
                                showTimeDialog(date, myLocation);

                            } else {
                                Util.toastLong("Found trip. Needs update", TripsThisWeek.this);
                                Date latestTripDate = tripObjects.get(0).getDate("time");
                                //compare last date with today
                                if(latestTripDate.getDate() == date.getDate()){
                                    // present date found. Update trip
                                    String creatorAdress = tripObjects.get(0).getString("creator_address");
                                    dialog.dismiss();
                                    showUpdateTripDialog(tripObjects.get(0), latestTripDate,
                                            myLocation, creatorAdress);
                                }
                            }
                        }
                    }
                });
            }

        });
    }

    /**
     * The time picker is not prefilled, and the pickup and date labels keep their layout text. The
     * saved Trip has the same fields as in showNewTripDialog.
     */
    private void showTimeDialog(final Date time, final ParseGeoPoint location) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_create_trip);
        dialog.setTitle("Select time");

        //if button is clicked, close the custom dialog
        Button mCancelBUtton = (Button) dialog.findViewById(R.id.cancelButton);
        mCancelBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView mPickupTextView = (TextView) dialog.findViewById(R.id.pickupTextView);
        TextView mDateTextView = (TextView) dialog.findViewById(R.id.dateTextView);

        // This assigns the activity field rather than a local, so the create handler reads
        // whichever picker the field holds at click time. Opening this dialog again replaces it.
        mPickupTimePicker = (TimePicker) dialog.findViewById(R.id.pickupTimePicker);
        mPickupTimePicker.setIs24HourView(true);

        TextView mDropTextView = (TextView) dialog.findViewById(R.id.dropTextView);

        //if button is clicked, create the trip
        Button mCreateTripBUtton = (Button) dialog.findViewById(R.id.createTripButton);
        mCreateTripBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser pUser = ParseUser.getCurrentUser();
                String name = pUser.get("name").toString();
                ParseObject trip = new ParseObject("Trip");
                // time is the date built in showCreateTripDialogGenericDate. Its day is kept, the
                // hour and minute come from the picker, and the seconds stay at 1.
                time.setHours(mPickupTimePicker.getCurrentHour());
                time.setMinutes(mPickupTimePicker.getCurrentMinute());
                trip.put("time", time);
                trip.put("creator_name", trimName(name));
                trip.put("creator_user", pUser);
                trip.put("creator_location", location);
                trip.put("profile_pic_url", ParseUser.getCurrentUser().get("profile_pic_url"));

                trip.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Util.toastLong("Trip created successfully", context);
                            dialog.dismiss();
                        } else {
                            Util.toastLong("Error in creating trip", context);
                        }
                    }
                });
            }

        });
        dialog.show();
    }
}
