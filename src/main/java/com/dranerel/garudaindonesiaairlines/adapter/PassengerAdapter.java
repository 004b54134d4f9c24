/*
 * Binds a caller-held list of PassengerModel entries to list rows. getCount and getItem read that
 * list directly, so the owner's changes show after notifyDataSetChanged, and the position serves
 * as item id. Every getView call inflates a new item_passenger_ticket row rather than reusing
 * convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.PassengerModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Passenger rows showing full name and ticket number. Taps are handled by the list's owner, which
 * downloads the ticket PDF.
 */
public class PassengerAdapter extends BaseAdapter {
	private Context context;
	private List<PassengerModel> list;

	public PassengerAdapter(Context context, List<PassengerModel> list) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_passenger_ticket, null, false);
		TypefaceTextView textName = (TypefaceTextView) view.findViewById(R.id.textName);
		TypefaceTextView textTicketNumber = (TypefaceTextView) view.findViewById(R.id.textTicketNumber);

		// Both texts come from the same list entry. A null value leaves its TextView empty.
		textName.setText(list.get(position).getFullname());
		textTicketNumber.setText(list.get(position).getTicketNumber());
		return view;
	}
}
