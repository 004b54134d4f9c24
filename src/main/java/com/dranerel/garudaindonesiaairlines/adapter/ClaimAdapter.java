/*
 * Renders claim records as list rows, one per ClaimModel in the list given to the constructor.
 * getCount, getItem and getItemId read straight from that list and use the position as the id.
 * getView fills a freshly built row with reformatted claim and flight dates, a flight label, a
 * route and a status.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.ClaimModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class ClaimAdapter extends BaseAdapter{
	
	private Context context;
	private List<ClaimModel> list;
	
	public ClaimAdapter(Context context, List<ClaimModel> list){
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so no text or
		// background from an earlier row can carry over.
		View view = LayoutInflater.from(context).inflate(R.layout.item_claim_mileage, null, false);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.layoutItem);
		
		// Even positions get white and odd ones abu, giving stripes: position 0 white, 1 abu, 2
		// white.
		if(pos%2 == 0)
			ll.setBackgroundColor(context.getResources().getColor(R.color.white));
		else
			ll.setBackgroundColor(context.getResources().getColor(R.color.abu));
		
		TypefaceTextView textClaimDate = (TypefaceTextView) view.findViewById(R.id.textClaimDate);
		TypefaceTextView textFlightDate = (TypefaceTextView) view.findViewById(R.id.textFlightDate);
		TypefaceTextView textActivity = (TypefaceTextView) view.findViewById(R.id.textActivity);
		TypefaceTextView textSubActivity= (TypefaceTextView) view.findViewById(R.id.textSubActivity);
		TypefaceTextView textStatus = (TypefaceTextView) view.findViewById(R.id.textStatus);
		
		// A date written as dd-MM-yyyy is shown as dd MMM yyyy, with the month name taken from the
		// default locale. Both dates share one try, so if the claim date fails the flight date is
		// never tried.
		try {
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy");
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy"); 
			Date date = sdf.parse(this.list.get(pos).getClaimDate());
			textClaimDate.setText(sdf2.format(date));
			
			date = sdf.parse(this.list.get(pos).getFlightDate());
			textFlightDate.setText(sdf2.format(date));
			
		} catch (Exception e) {
			// dates that fail to parse are left blank
		}
		
		// The flight label joins the IATA code and the flight number with no space between them.
		textActivity.setText(this.list.get(pos).getAirlineIataCode() + this.list.get(pos).getFlightNumber());
		textSubActivity.setText(this.list.get(pos).getOrigin() + " - " + this.list.get(pos).getDestination());
		textStatus.setText(this.list.get(pos).getStatus());
		
		return view;
	}
}
