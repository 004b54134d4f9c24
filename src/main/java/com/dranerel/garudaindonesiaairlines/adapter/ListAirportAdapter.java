/*
 * Binds a caller-held list of Airport objects to list rows. getCount and getItem read that list
 * directly, so the owner's changes show after notifyDataSetChanged, and a row's position doubles
 * as its item id. getView inflates a fresh row on every call rather than reusing convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.Airport;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Airport rows for the airport picker: city name with code, for example "Jakarta (CGK)", and the
 * airport name.
 */
public class ListAirportAdapter extends BaseAdapter {
	private Context context;
	private List<Airport> list;

	public ListAirportAdapter(Context context, List<Airport> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_list_airport, null, false);
		TypefaceTextView textCity = (TypefaceTextView) view.findViewById(R.id.textCity);
		TypefaceTextView textAirport = (TypefaceTextView) view.findViewById(R.id.textAirport);
		Airport airport = list.get(position);

		// String concatenation turns a null city or code into the text "null", giving e.g. "null
		// (CGK)".
		textCity.setText(airport.getCityName() + " (" + airport.getCode() + ")");
		textAirport.setText(airport.getName());
		return view;
	}
}
