package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.HeaderBagaggeModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Question and answer rows for the baggage, FAQ and travel insurance pages. The answer, parsed as
 * HTML, shows only while the entry is marked shown; the screens flip that flag on a tap.
 */
public class BaggageInfoAdapter extends BaseAdapter {
	private Context context;
	private List<HeaderBagaggeModel> list;

	public BaggageInfoAdapter(Context context, List<HeaderBagaggeModel> list) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_baggage_info, null, false);
		TypefaceTextView textTitle = (TypefaceTextView) view.findViewById(R.id.textTitle);
		TypefaceTextView textContent = (TypefaceTextView) view.findViewById(R.id.textContent);
		HeaderBagaggeModel hbm = list.get(position);

		textTitle.setText(hbm.getTitle());
		textContent.setText(Html.fromHtml(hbm.getContent()));
		if (hbm.isShown()) {
			textContent.setVisibility(View.VISIBLE);
		} else {
			textContent.setVisibility(View.GONE);
		}
		return view;
	}
}
