package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dranerel.garudaindonesiaairlines.model.NonAirAwardModel;

/**
 * Spinner adapter for non-air awards; each entry shows NonAirAwardModel.toString, the award's
 * short name.
 */
public class NonAirAwardAdapter extends ArrayAdapter<NonAirAwardModel> {

	public NonAirAwardAdapter(Context context, int textViewResourceId, NonAirAwardModel[] objects) {
		super(context, textViewResourceId, objects);
	}
}
