/*
 * Binds a caller-held list of MilesStatementModel entries to list rows. getCount and getItem read
 * that list directly, so the owner's changes show after notifyDataSetChanged, and the position
 * serves as item id. Every getView call inflates a new item_miles_statement row rather than
 * reusing convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.MilesStatementModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Mileage statement rows showing the statement period and its file name. Taps are handled by the
 * list's owner, which downloads the statement.
 */
public class MilesStatementAdapter extends BaseAdapter {
	private Context context;
	private List<MilesStatementModel> list;

	public MilesStatementAdapter(Context context, List<MilesStatementModel> list) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_miles_statement, null, false);
		TypefaceTextView textPeriod = (TypefaceTextView) view.findViewById(R.id.textPeriod);
		TypefaceTextView textFileName = (TypefaceTextView) view.findViewById(R.id.textFileName);
		MilesStatementModel msm = list.get(position);

		// From and to are joined as stored with " - ". A null value appears as the text "null".
		textPeriod.setText(msm.getFrom() + " - " + msm.getTo());
		textFileName.setText(msm.getFileName());
		return view;
	}
}
