/*
 * Shows the user's stored number, name and picture from preferences, with a button that opens the
 * PayTm screen. A stored name of "NA" swaps that layout for a "No History" message with the other
 * views hidden. The action bar's home item navigates up to the parent activity.
 */
package in.alnovio.nextdayflight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.alnovio.nextdayflight.Utils.CircleTransform;
import in.alnovio.nextdayflight.Utils.Util;

public class TripHistory extends ActionBarActivity {
	
	String[] sInfo;
	String userName;
	Integer Flag = 0;
	String userPic;
	String userNumber;
	TextView numberTv, nameTv, payVia;
	ImageButton paytmButton;
	ImageView userIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_history);				
		numberTv = (TextView) findViewById(R.id.numberTv);
		nameTv = (TextView) findViewById(R.id.nameTv);
		payVia = (TextView) findViewById(R.id.payVia);
		userIv = (ImageView) findViewById(R.id.user_pic);
		paytmButton = (ImageButton) findViewById(R.id.paytmButton);
		
		try {
			// Util.getNumberPrefStr supplies the saved number, name and picture URI; the name
			// decides which layout is shown below.
			userNumber = Util.getNumberPrefStr("number", getApplicationContext());
			userName = Util.getNumberPrefStr("nameUser", getApplicationContext());
			userPic  =  Util.getNumberPrefStr("namePic", getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!userName.equals("NA"))
		{
			// The picture preference is parsed as a URI so Picasso can load it directly.
			Uri uri = Uri.parse(userPic);
			numberTv.setText(userNumber);
			nameTv.setText(userName);
			
			// An empty picture string falls back to the default person image instead of loading.
			if (uri != null && !uri.toString().equals("")) 
			{
				Picasso.with(getApplicationContext()).load(uri).placeholder(R.drawable.person2).error(R.drawable.ic_action_cancel).transform(new CircleTransform()).into(userIv);
			}
			else 
			{
				userIv.setImageResource(R.drawable.person2);
			}
			
			paytmButton.setOnClickListener(new View.OnClickListener() 
			{							
				public void onClick(View v) 
				{															
					// Opens the PayTm screen; this listener is set only when a name is stored.
					Intent intent = new Intent(TripHistory.this,PayTm.class);
					startActivity(intent);
				}
			});
		}
		else
		{
			// With no stored name, only the "No History" text remains visible.
			nameTv.setText("No History");
			paytmButton.setVisibility(View.GONE);
			numberTv.setVisibility(View.GONE);
			userIv.setVisibility(View.GONE);
			payVia.setVisibility(View.GONE);
		}
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_trip_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) 
		{
			// The settings item is consumed with no action, so returning true stops further
			// handling.
			return true;
		}
		else if (id == android.R.id.home) 
		{
			// NavUtils returns to the parent activity declared for this one in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
