/*
 * "Redeem Miles" page (MilesActivity index 8): one row per redemption a member can request. A
 * row opens MilesActivity on that request screen, index 9 for lounge vouchers and 10 for the
 * membership card, as the side menu does.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;

import me.architania.archlib.view.TypefaceTextView;

public class RedemptionListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_redemption_list, container, false);
		LinearLayout layoutRedemption = (LinearLayout) view.findViewById(R.id.layoutRedemption);
		addRedemption(inflater, layoutRedemption, "Lounge Redemption", 9);
		addRedemption(inflater, layoutRedemption, "Card Redemption", 10);
		return view;
	}

	private void addRedemption(LayoutInflater inflater, LinearLayout layout, String title, final int index) {
		View childView = inflater.inflate(R.layout.item_text, layout, false);
		((TypefaceTextView) childView.findViewById(R.id.text)).setText(title);
		childView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MilesActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		layout.addView(childView);
	}
}
