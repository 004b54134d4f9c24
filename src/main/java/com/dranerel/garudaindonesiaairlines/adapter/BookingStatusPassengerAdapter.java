package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.model.PassengerModel;

import java.util.List;

/**
 * The booking status screen's name for the passenger list; the rows are those of PassengerAdapter.
 */
public class BookingStatusPassengerAdapter extends PassengerAdapter {

	public BookingStatusPassengerAdapter(Context context, List<PassengerModel> list) {
		super(context, list);
	}
}
