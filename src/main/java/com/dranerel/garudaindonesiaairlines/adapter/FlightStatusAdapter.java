/*
 * Feeds an expandable list in which each group is one entry of titles, and its single child shows
 * the FlightStatusModel that data holds under that title. Every lookup goes from position to title
 * and then from title to the map, so titles fixes the order and count of groups while data
 * supplies their content. A title with no map entry yields a null model. Group rows show flight,
 * origin and arrival info, and the child row lists each airport and terminal pair of the model,
 * followed by the arrival time.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.FlightStatusModel;

import java.util.List;
import java.util.Map;

import me.architania.archlib.view.TypefaceTextView;

public class FlightStatusAdapter extends BaseExpandableListAdapter{
	
	private Context context;
	private List<String> titles;
	private Map<String, FlightStatusModel> data;
	
	public FlightStatusAdapter(Context context, List<String> titles, Map<String, FlightStatusModel> data){
		this.context = context;
		this.titles  = titles;
		this.data	 = data;
	}

	/**
	 * childPosition is ignored because every group has exactly one child, which is the group's
	 * model itself.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return data.get(titles.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The child row is always inflated fresh because the loop below appends sub-rows to
		// layoutSub. Reusing convertView would pile the previous group's airport rows onto this
		// one.
		View view = LayoutInflater.from(context).inflate(R.layout.item_child_flight_status, null, false);
		LinearLayout layoutSub = (LinearLayout) view.findViewById(R.id.layoutAirport);
		TypefaceTextView textTime = (TypefaceTextView) view.findViewById(R.id.textTime);
		FlightStatusModel fsm = data.get(titles.get(groupPosition));
		
		// With no model for the title, the bare layout is returned with no airport rows and the
		// time text untouched.
		if(fsm == null) {
			return view;
		}
		
		// Adds one item_sub_child_status row per AirportTerminal entry, in array order. An empty
		// array leaves layoutSub empty.
		for (int i = 0; i < fsm.getAirportTerminal().length; i++) {
			View view2 = LayoutInflater.from(context).inflate(R.layout.item_sub_child_status, null, false);
			TypefaceTextView textAirport = (TypefaceTextView) view2.findViewById(R.id.textAirport);
			TypefaceTextView textTerminal = (TypefaceTextView) view2.findViewById(R.id.textTerminal);
			
			textAirport.setText(fsm.getAirportTerminal()[i].getAirport());
			textTerminal.setText(fsm.getAirportTerminal()[i].getTerminal());
			
			layoutSub.addView(view2);
		}
		
		textTime.setText(" " + fsm.getArrivalTime());
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data.get(titles.get(groupPosition));
	}

	@Override
	public int getGroupCount() {
		return this.titles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Group rows can reuse convertView because each path below overwrites all three texts.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_flight_status, null, false);
		}
		
		TypefaceTextView textFlight = (TypefaceTextView) convertView.findViewById(R.id.textFlight);
		TypefaceTextView textDest = (TypefaceTextView) convertView.findViewById(R.id.textDest);
		TypefaceTextView textInfo = (TypefaceTextView) convertView.findViewById(R.id.textInfo);
		
		FlightStatusModel fsm = data.get(titles.get(groupPosition));
		
		if(fsm != null){
			textFlight.setText(fsm.getFlightNumb());
			textDest.setText(fsm.getOrigin());
			textInfo.setText(fsm.getArrivalInfo());
		} else {
			// A title that is missing from the map still gets a group row, filled with N/A.
			textFlight.setText("N/A");
			textDest.setText("N/A");
			textInfo.setText("N/A");
		}
		
		return convertView;
	}

	/**
	 * Ids are plain positions, which shift whenever titles changes, so they are not reported as
	 * stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
