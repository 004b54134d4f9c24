/*
 * Binds a caller-held list of MemberPromoModel entries to list rows. getCount and getItem read
 * that list directly, so the owner's changes show after notifyDataSetChanged, and the position
 * serves as item id. Every getView call inflates a new item_member_promo row rather than reusing
 * convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.MemberPromoModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Member promotion rows: name, description and the start to end dates.
 */
public class MemberPromoAdapter extends BaseAdapter {
	private Context context;
	private List<MemberPromoModel> list;

	public MemberPromoAdapter(Context context, List<MemberPromoModel> list) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_member_promo, null, false);
		TypefaceTextView textName = (TypefaceTextView) view.findViewById(R.id.textName);
		TypefaceTextView textDesc = (TypefaceTextView) view.findViewById(R.id.textDesc);
		TypefaceTextView textDate = (TypefaceTextView) view.findViewById(R.id.textDate);
		MemberPromoModel mpm = list.get(position);

		textName.setText(mpm.getName());
		textDesc.setText(mpm.getDesc());
		// Start and end are shown as stored, joined by " - ". A null value appears as the text
		// "null".
		textDate.setText(mpm.getDateStart() + " - " + mpm.getDateEnd());
		return view;
	}
}
