/*
 * Binds a caller-held list of PromoModel entries to list rows. getCount and getItem read that list
 * directly, so the owner's changes, such as a bitmap set once downloaded, show after
 * notifyDataSetChanged. The position serves as item id, and every getView call inflates a new
 * item_promo row rather than reusing convertView.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.PromoModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

/**
 * Sales promotion rows: image, title and summary. The image stays blank until the caller has set
 * the downloaded bitmap on the model. The Book button on every row switches the supplied ViewPager
 * to page 1, as in BestFareAdapter.
 */
public class PromoAdapter extends BaseAdapter {
	private Context context;
	private List<PromoModel> list;
	/**
	 * The pager that every row's Book button drives. It is shared by all rows and never replaced.
	 */
	private ViewPager vp;

	public PromoAdapter(Context context, List<PromoModel> list, ViewPager vp) {
		this.context = context;
		this.list = list;
		this.vp = vp;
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_promo, null, false);
		ImageView ivPromo = (ImageView) view.findViewById(R.id.ivPromo);
		TypefaceTextView textTitle = (TypefaceTextView) view.findViewById(R.id.textTitle);
		TypefaceTextView textSummary = (TypefaceTextView) view.findViewById(R.id.textSummary);
		Button btnBook = (Button) view.findViewById(R.id.bookBtn);
		PromoModel pm = list.get(position);

		// A null bitmap clears the ImageView, which is why rows stay blank until their image is
		// set on the model.
		ivPromo.setImageBitmap(pm.getImage());
		textTitle.setText(pm.getTitle());
		textSummary.setText(Html.fromHtml(pm.getSummary()));
		// A new listener is attached on each getView call. It ignores the row's position, so every
		// row's button does the same switch.
		btnBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 1 is the pager's second page.
				vp.setCurrentItem(1);
			}
		});
		return view;
	}
}
