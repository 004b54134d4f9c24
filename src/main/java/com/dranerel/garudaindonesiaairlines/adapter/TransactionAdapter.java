/*
 * Binds a caller-held list of TransactionModel entries to list rows. getCount and getItem read
 * that list directly, so the owner's changes show after notifyDataSetChanged, and the position
 * serves as item id. Every getView call inflates a new item_transaction row rather than reusing
 * convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.TransactionModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Transaction history rows: date, statement, award miles (already signed by the caller), tier
 * miles and tier frequency.
 */
public class TransactionAdapter extends BaseAdapter {
	private Context context;
	private List<TransactionModel> list;

	public TransactionAdapter(Context context, List<TransactionModel> list) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_transaction, null, false);
		TypefaceTextView textDate = (TypefaceTextView) view.findViewById(R.id.textDate);
		TypefaceTextView textStatement = (TypefaceTextView) view.findViewById(R.id.textStatement);
		TypefaceTextView textAwardMiles = (TypefaceTextView) view.findViewById(R.id.textAwardMiles);
		TypefaceTextView textTierMiles = (TypefaceTextView) view.findViewById(R.id.textTierMiles);
		TypefaceTextView textTierFrequency = (TypefaceTextView) view.findViewById(R.id.textTierFrequency);
		TransactionModel tm = list.get(position);

		// Each field is set straight from its getter without any formatting, so number and date
		// formats are whatever the code filling the model produced.
		textDate.setText(tm.getDate());
		textStatement.setText(tm.getStatement());
		textAwardMiles.setText(tm.getAwardMiles());
		textTierMiles.setText(tm.getTierMiles());
		textTierFrequency.setText(tm.getTierFrequency());
		return view;
	}
}
