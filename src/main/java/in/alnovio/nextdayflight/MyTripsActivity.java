/*
 * Lists the signed-in user's trips from the Parse "Trip" class, newest time first, showing each as
 * its date string. Tapping a row offers Delete, Update or Cancel. list holds the displayed strings
 * and myTripObjects the matching Parse objects at the same indexes. The adapter is backed by list,
 * so update and delete change both lists and then call notifyDataSetChanged. A spinner shows while
 * the trips load and while a delete runs.
 */
package in.alnovio.nextdayflight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import in.alnovio.nextdayflight.Utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTripsActivity extends ActionBarActivity {

	/**
	 * Holds this activity for use as a Context inside anonymous callbacks, where this refers to
	 * the callback.
	 */
	MyTripsActivity mMyTripsActivity;
	/**
	 * The application context, used for toasts from callbacks.
	 */
	Context context;
	ProgressDialog progress;
	private ActionBar actionBar;
	ListView listView;
	/**
	 * Index-aligned with myTripObjects: row i shows the time of myTripObjects.get(i).
	 */
	ArrayList<String> list;
	ArrayAdapter<String> adapter;
	List<ParseObject> myTripObjects;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_trips);
		mMyTripsActivity= this;
		context = getApplicationContext();

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("My Trips");

		//progress dialog
		progress = new ProgressDialog(this);
		progress.setMessage("Fethching your trips...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		// Stays up until the query callback dismisses it, on both success and error.
		progress.show();
		
		listView = (ListView)findViewById(R.id.list); 
		updateMyTrips();

	}

	public void updateMyTrips() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Trip");
		// Matches only trips whose creator_user is the current user, ordered so the latest time is
		// row 0.
		query.whereEqualTo("creator_user", ParseUser.getCurrentUser());
		query.orderByDescending("time");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> tripObjects, ParseException e) {



				if (e==null) {
					// Both lists are replaced on every load, so earlier row positions stop
					// applying.
					myTripObjects = tripObjects;
					list = new ArrayList<String>();
					for (final ParseObject object : tripObjects) {
						String time = object.getDate("time").toString();
						list.add(time);
					}

					// The adapter keeps this list, so the later list.set and list.remove calls
					// followed by notifyDataSetChanged refresh the rows.
					adapter = new ArrayAdapter<String>(mMyTripsActivity,android.R.layout.simple_list_item_1, android.R.id.text1, list);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The row position is also the index into myTripObjects, because list
							// was built in the same order.
							showDeleteDialog(position);

						}

					});

					adapter.notifyDataSetChanged();
				} else {
					Util.toastLong("Error in fetching your trips, please try again", context);
				}
				progress.dismiss();
			}


		});



	}
	private void showDeleteDialog(final int itemPosition) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage("Select action for your trip.");
		alert.setTitle("Trip action");

		alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteTrip(itemPosition);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
			    });
		

		alert.setNeutralButton("Update", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// itemPosition was captured when the tap opened this dialog and selects the trip
				// to edit.
				ParseObject tripObject = myTripObjects.get(itemPosition);
				String creatorAdress = tripObject.getString("creator_address");
				Date latestTripDate = tripObject.getDate("time");
				ParseGeoPoint myLocation = tripObject.getParseGeoPoint("creator_location");
				showUpdateTripDialog(tripObject,
						latestTripDate, myLocation, creatorAdress);
				
			}
		});



		alert.show();

	}
	/**
	 * Pre-fills the pickup address, the current date and time, and a fixed drop label. The 24-hour
	 * picker starts at the trip's hour and minute, and only those two fields change on update.
	 */
	private void showUpdateTripDialog(final ParseObject tripObject, final Date time, final ParseGeoPoint location, String address) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_update_trip);

		dialog.setTitle("Update my Airport trip");

		Button mCancelBUtton = (Button) dialog.findViewById(R.id.cancelButton);
		// if decline button is clicked, close the custom dialog
		mCancelBUtton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				dialog.dismiss();
			}
		});

		TextView mPickupTextView = (TextView) dialog.findViewById(R.id.pickupTextView);

		TextView mDateTextView = (TextView) dialog.findViewById(R.id.dateTextView);
		TextView mDropTextView = (TextView) dialog.findViewById(R.id.dropTextView);

		mPickupTextView.setText(address);
		mDateTextView.setText(time.toString());
		String city="Bengaluru";
		mDropTextView.setText(city+" Airport");

		final TimePicker mPickupTimePicker = (TimePicker) dialog.findViewById(R.id.pickupTimePicker);
		mPickupTimePicker.setCurrentHour(time.getHours());
		mPickupTimePicker.setCurrentMinute(time.getMinutes());
		mPickupTimePicker.setIs24HourView(true);

		Button mUpdateTripButton = (Button) dialog.findViewById(R.id.updateTripButton);
		// if update button is clicked, save the new pickup time
		mUpdateTripButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParseUser currentUser = ParseUser.getCurrentUser();
				String name = currentUser.get("name").toString();

				// Only hour and minute are replaced and the day is kept, e.g. a trip at 06:30 with
				// the picker set to 08:15 becomes 08:15 on the same day.
				time.setHours(mPickupTimePicker.getCurrentHour());
				time.setMinutes(mPickupTimePicker.getCurrentMinute());
				tripObject.put("time", time);
				tripObject.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e==null) {
							Util.toastLong("Trip updated successfully", context);
							// indexOf finds this trip's current row even if deletions shifted
							// positions after the dialog opened.
							list.set(myTripObjects.indexOf(tripObject), time.toString());
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
						else {
							Util.toastLong("Error in updated trip", context);
						}
					}
				});
			}
		});

			dialog.show();
	}
	/**
	 * Deletes the trip at index from Parse under a new spinner. On success it removes that index
	 * from both lists so they stay aligned; on failure both lists are left unchanged.
	 */
	private void deleteTrip(final int index)
	{		ParseObject myTripObject = myTripObjects.get(index);

	progress = new ProgressDialog(this);
	progress.setMessage("Fethching your trips...");
	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progress.setIndeterminate(true);
	progress.show();

	myTripObject.deleteInBackground(new DeleteCallback() {
		@Override
		public void done(ParseException e) {
			progress.dismiss();
			if (e==null) {
				Util.toastShort("Trip deleted successfully", context);
				list.remove(index);
				// keep the trip objects in step with the displayed list
				myTripObjects.remove(index);
				adapter.notifyDataSetChanged();
			}
			else {
				Util.toastShort("Error in trip deletion, please try again :(", context);
			}
		}
	});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar's up button closes this screen.
		if(android.R.id.home == item.getItemId()){
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);	 
	}

}
