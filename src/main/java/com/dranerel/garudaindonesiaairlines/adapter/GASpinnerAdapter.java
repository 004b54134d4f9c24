/*
 * Spinner adapter that can put a default entry at index 0, shows that entry in grey when the
 * spinner is closed, and finds items by case-insensitive text. The List constructors keep a
 * reference to the same list handed to ArrayAdapter, and refresh and getPositionByString work on
 * that list. The other constructors leave it null.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class GASpinnerAdapter extends ArrayAdapter {
	
	private List list;
	private String defaultValue;
	private boolean firstLoad = true;
	
    public GASpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }
    
    public GASpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }
    
    public GASpinnerAdapter(Context context, int textViewResourceId, List objects) {
    	super(context, textViewResourceId, objects);
    	this.list = objects;
    }
    
    /**
     * The default entry is inserted into the caller's own list, so that list must support add at
     * an index.
     */
    public GASpinnerAdapter(Context context, int textViewResourceId, List objects, String defaultValue) {
        super(context, textViewResourceId, objects);
        this.defaultValue = defaultValue;
        this.list = objects;
        if(this.list != null){
        	this.list.add(0, this.defaultValue);
        }
    }
    
    /**
     * Replaces the contents in place, puts the default entry back at index 0 and then notifies.
     * When list is null (the constructors without a List), the call does nothing.
     */
    public void refresh(List objects){
    	if(this.list != null){
    		list.clear();
	    	list.addAll(objects);
	    	list.add(0, this.defaultValue);
	    	this.notifyDataSetChanged();
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v =  super.getView(position, convertView, parent);
        // Only the closed-spinner view for index 0, the default entry, gets grey text. Drop-down
        // rows are drawn as ArrayAdapter draws them.
        if(position == 0){
        	TextView tv = (TextView) v;
        	tv.setTextColor(Color.parseColor("#bbbbbb")); //hint textcolor
        }
        return v;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }
    
    /**
     * Returns the first index whose toString equals item ignoring case; for example, "economy"
     * finds "Economy". If nothing matches, list is null or item is null, ArrayAdapter.getPosition
     * decides instead, using exact equality and returning -1 when the item is absent.
     */
    public int getPositionByString(String item){
    	if(this.list != null && item != null){
    		for (int i = 0; i < this.list.size(); i++) {
				Object o = this.list.get(i);
				if(o.toString().equalsIgnoreCase(item))
					return i;
			}
    	}
    	
    	return super.getPosition(item);
    }

	/**
	 * firstLoad starts true and is only stored for callers; nothing in this class reads it.
	 */
	public boolean isFirstLoad() {
		return firstLoad;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}
}
