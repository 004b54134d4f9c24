/*
 * Collects a booking code and an optional flight date, then opens BookingStatusDetailActivity in
 * one of two modes. The check button sends "code" 1 with only "pnr", and the ticket button sends
 * "code" 0 with "pnr" and "departureDate". The flight date field opens date picker dialog id 1,
 * whose listener writes the chosen day back as dd-MM-yyyy; the ticket button re-parses exactly
 * that format, so the two patterns must stay identical. The dob fields hold the last picked date
 * and seed the picker. ProgressBarCallback hooks lock the form while loading, and every start
 * reports a screen view to analytics.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.architania.archlib.callback.ProgressBarCallback;

public class BookingStatusActivity extends ActionBarActivity implements ProgressBarCallback{
	private EditText etBookingCode, etFlightDate;
	private Button btnCheck, btnTicket;
	private RelativeLayout layoutLoading;
	
	/**
	 * Read once when the activity is constructed, so the dob fields start at today's date until
	 * onDateSet overwrites them.
	 */
	Calendar c = Calendar.getInstance();
	int dobyear = c.get(Calendar.YEAR);
	int dobmonth = c.get(Calendar.MONTH);
	int dobday = c.get(Calendar.DAY_OF_MONTH);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_status);
		getSupportActionBar().setTitle("Booking Status");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		etBookingCode = (EditText) findViewById(R.id.etBookingCode);
		etFlightDate = (EditText) findViewById(R.id.etFlightDate);
		btnCheck = (Button) findViewById(R.id.btnCheck);
		btnTicket = (Button) findViewById(R.id.btnTicket);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		// Hidden at start; only startProgressBar shows it again.
		layoutLoading.setVisibility(View.GONE);
		
		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String bookingCode = etBookingCode.getText().toString().trim();
				
				// The code is trimmed first, so input made only of spaces counts as empty and gets
				// the prompt.
				if(bookingCode.length() > 0){
					Intent i = new Intent(getApplicationContext(), BookingStatusDetailActivity.class);
					Bundle extras = new Bundle();
					// The check path sends no departureDate, so a flight date is never required
					// here.
					extras.putInt("code", 1);
					extras.putString("pnr", bookingCode);
					i.putExtras(extras);
					startActivity(i);
				}else popUp("Please insert booking code");
			}
		});
		
		btnTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String bookingCode = etBookingCode.getText().toString().trim();
				String depDate = etFlightDate.getText().toString().trim();
				
				if(bookingCode.length() > 0){
					if(depDate.length() > 0){
						try{
							// Must match the dd-MM-yyyy pattern used in onDateSet; the parsed day
							// is re-emitted year-first as yyyy-MM-dd for the "departureDate"
							// extra.
							SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
							// Text that does not fit the pattern throws ParseException.
							// SimpleDateFormat is lenient by default, so an out-of-range day or
							// month rolls over into a real date instead of failing.
							Date date = sdf.parse(depDate);
							SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
							Intent i = new Intent(getApplicationContext(), BookingStatusDetailActivity.class);
							Bundle extras = new Bundle();
							extras.putInt("code", 0);
							extras.putString("pnr", bookingCode);
							extras.putString("departureDate", sdf1.format(date));
							i.putExtras(extras);
							startActivity(i);
						}catch(Exception e){
							popUp("Wrong format for flight date");
						}
					}else popUp("Please insert flight date");
				}else popUp("Please insert booking code");
			}
		});
		
		// Focus gain covers the first tap on the field; the click listener below covers taps once
		// it already holds focus.
		etFlightDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) showDialog(1);
			}
		});
		
		etFlightDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		// Extras are optional; when present, "booking_code" pre-fills the code field.
		Bundle extras = getIntent().getExtras();		
		if(extras !=null) {
			String bookingCode = extras.getString("booking_code");			
			etBookingCode.setText(bookingCode);
		}
	}
	
	/**
	 * Activity-managed dialogs are built once per id and then reused, so the dob values seed only
	 * the first creation.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dialog=null;
         
       switch (id) {
       // Only id 1 is handled; any other id returns null.
       case 1:
           dialog = new DatePickerDialog(this, pickerListener, dobyear, dobmonth, dobday);
          
           // Reach the dialog's inner DatePicker to hide the calendar view and block keyboard input
           try {
        	   // Reads a private field by name. If the field is absent or blocked, the exception
        	   // is printed and the dialog is still returned with its default picker.
        	   Field mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
			   mDatePickerField.setAccessible(true);
			   DatePicker mDatePickerInstance = (DatePicker)mDatePickerField.get(dialog);
			   // setCalendarViewShown exists only from API 11, hence the version guard.
			   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mDatePickerInstance.setCalendarViewShown(false);
			   mDatePickerInstance.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
           
       }
     
        return dialog;
    }
	
	/**
	 * DatePicker months are zero-based like Calendar's, so the values are stored and used without
	 * adjustment.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
        	dobyear = selectedYear;
            dobmonth = selectedMonth;
            dobday = selectedDay;
           
            // A fresh Calendar keeps the current time of day, but only the date part reaches the
            // text.
            Calendar c = Calendar.getInstance();
            c.set(dobyear, dobmonth, dobday);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
           
            etFlightDate.setText(sdf.format(c.getTime()));
        }
    };
	
	/**
	 * Posted to the UI thread, so it can be called from any thread; the OK button has no listener
	 * and only closes the dialog.
	 */
	public void popUp(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookingStatusActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message)
				.setPositiveButton("OK", null);
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});	
	}
	
	public void toast(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});		
	}
	
	/**
	 * Home closes the screen, and the item is still passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
				
			default: break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hiding both buttons stops a second request while one runs; stopProgressBar undoes each step.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoading.setVisibility(View.VISIBLE);
				etBookingCode.setEnabled(false);
				etFlightDate.setEnabled(false);
				btnCheck.setVisibility(View.GONE);
				btnTicket.setVisibility(View.GONE);				
			}
		});		
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoading.setVisibility(View.GONE);
				etBookingCode.setEnabled(true);
				etFlightDate.setEnabled(true);
				btnCheck.setVisibility(View.VISIBLE);
				btnTicket.setVisibility(View.VISIBLE);
			}
		});		
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Sends an app-view hit each time the screen becomes visible, named by the booking_status
	 * string resource.
	 */
	@Override
    public void onStart(){
         super.onStart();
        String screenName = getResources().getString(R.string.booking_status);
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set(Fields.SCREEN_NAME, screenName);
        easyTracker.send(MapBuilder.createAppView().build());
    }

}
