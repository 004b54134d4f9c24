/*
 * Binds a list of ScheduleModel rows to schedule row views for an Android list. getView reuses a
 * recycled row or inflates a new one, then fills in the time range, flight number and aircraft
 * type. It colors the row background from the model's color resource and ticks one weekday icon
 * for each digit in the model's day-of-operation string. The list passed to the constructor is
 * read on every call, so the count and rows follow whatever it holds at that moment.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.ScheduleModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class ScheduleRevAdapter extends BaseAdapter {

	private Context context;
	private List<ScheduleModel> list=null;
	
	public ScheduleRevAdapter(Context context, List<ScheduleModel> list){
		this.context = context;
		this.list = list;
	}
	
	
	public int getCount() {
		return list.size();
	}

	
	public Object getItem(int position) {
		return list.get(position);
	}

	
	/**
	 * The row position is also the id, so an id stays tied to an item only while the list order
	 * does not change.
	 */
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has no recycled row to pass in. A recycled row
		// keeps every value from its previous item until the code below overwrites it.
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule_group, null, false);
		}
		
		LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.layoutItem);
		TypefaceTextView textTime = (TypefaceTextView)convertView.findViewById(R.id.textTime);
		TypefaceTextView textFlight = (TypefaceTextView)convertView.findViewById(R.id.textFlight);
		TypefaceTextView textAcft = (TypefaceTextView)convertView.findViewById(R.id.textAcft);
		
		ScheduleModel sm = list.get(position);
		
		textTime.setText(sm.getDepartureTime()+" - "+sm.getArrivalTime());
		textFlight.setText(sm.getFlightNumber());
		textAcft.setText(" "+sm.getTypeOfAirCraft());
		// The model's value is resolved as a color resource id against the context's resources.
		ll.setBackgroundColor(context.getResources().getColor(list.get(position).getColor()));
		
		ImageView mon = (ImageView)convertView.findViewById(R.id.mon);
		ImageView tue = (ImageView)convertView.findViewById(R.id.tue);
		ImageView wed = (ImageView)convertView.findViewById(R.id.wed);
		ImageView thu = (ImageView)convertView.findViewById(R.id.thu);
		ImageView fri = (ImageView)convertView.findViewById(R.id.fri);
		ImageView sat = (ImageView)convertView.findViewById(R.id.sat);
		ImageView sun = (ImageView)convertView.findViewById(R.id.sun);
		// All seven icons are cleared first because a recycled row would otherwise still show
		// ticks from the item it last displayed.
		mon.setImageDrawable(null);
		tue.setImageDrawable(null);
		wed.setImageDrawable(null);
		thu.setImageDrawable(null);
		fri.setImageDrawable(null);
		sat.setImageDrawable(null);
		sun.setImageDrawable(null);
		
		int num = 0;
		// Each character is read as a day number, from 1 for Monday to 7 for Sunday. For "135" the
		// loop ticks Monday, Wednesday and Friday, and a repeated digit sets the same icon again.
		char []array = sm.getDayOfOperation().toCharArray();
		for (int i = 0; i < array.length; i++) {
			// A non-digit character makes parseInt throw, and the catch logs it before the loop
			// moves on to the next character. The digits 0, 8 and 9 parse but match no case, so
			// they change nothing.
			try {
				num = Integer.parseInt(array[i]+"");
				switch (num) {
				case 1:
					mon.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 2:
					tue.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 3:
					wed.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 4:
					thu.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 5:
					fri.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 6:
					sat.setImageResource(R.drawable.mini_centang_icon);
					break;
					
				case 7:
					sun.setImageResource(R.drawable.mini_centang_icon);
					break;
	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return convertView;
	}

}
