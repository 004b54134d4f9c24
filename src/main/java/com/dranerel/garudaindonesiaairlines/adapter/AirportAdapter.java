/*
 * Spinner adapter for an Airport array that shows the same label in the closed spinner and in its
 * drop-down. The label depends on which of code and city name are empty.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.Airport;

import java.util.ArrayList;
import java.util.Arrays;

import me.architania.archlib.view.TypefaceTextView;

public class AirportAdapter extends ArrayAdapter<Airport>
{
	Context context;
	Airport[] objects;

	public AirportAdapter(Context ctx, int txtViewResourceId, Airport[] objects)
	{
		super(ctx, txtViewResourceId, new ArrayList<Airport>(Arrays.asList(objects)));

		this.context = ctx;
		this.objects = objects;
	}
	
	/**
	 * Swaps the array that getCustomView reads labels from, and the superclass's own list, which
	 * gives the count and items, with it.
	 */
	public void setObjects(Airport[] objects) {
		this.objects = objects;
		clear();
		addAll(objects);
	}
	
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
	{
		return getCustomView(position, cnvtView, prnt);
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt)
	{
		return getCustomView(pos, cnvtView, prnt);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is not reused.
		View mySpinner = LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
		TypefaceTextView main_text = (TypefaceTextView) mySpinner.findViewById(R.id.text_spin);
		
		//Example Airport Name - CGK
		if(objects[position].getCode().length() == 0)
		{
			main_text.setText(objects[position].getCityName());
		}
		else if(objects[position].getCityName().length() > 0)
			main_text.setText(objects[position].getCityName()+" - "+objects[position].getCode()); 
		//Example CGK only
		else 
			main_text.setText(objects[position].getCode());

		return mySpinner;
	}
}
