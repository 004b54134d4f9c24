/*
 * Shows a fixed menu of five entries, each an icon paired with a title read from string resources
 * when the adapter is built. The list is private and filled only in the constructor, so the count,
 * items and ids never change afterwards.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.MoreModel;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class MoreAdapter extends BaseAdapter{
	
	private Context context;
	private List<MoreModel> list;
	
	public MoreAdapter(Context context){
		this.context = context;
		this.list	 = new ArrayList<MoreModel>();
		
		// The order of these adds is the row order. Because getItemId returns the position,
		// callers that tell entries apart by id or position depend on this order.
		this.list.add(new MoreModel(R.drawable.mini_bagage_icon, this.context.getResources().getString(R.string.baggage_info)));
		this.list.add(new MoreModel(R.drawable.mini_insurance_icon, this.context.getResources().getString(R.string.travel_insurance)));
		this.list.add(new MoreModel(R.drawable.mini_assistance_icon, this.context.getResources().getString(R.string.special_assistance)));
		this.list.add(new MoreModel(R.drawable.mini_faq_icon, this.context.getResources().getString(R.string.faq)));
		this.list.add(new MoreModel(R.drawable.mini_call_center_icon, this.context.getResources().getString(R.string.garuda_call_center)));
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView is fine here because both the icon and the title are set on every
		// call.
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_more, null, false);
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivMore);
		TypefaceTextView textMore = (TypefaceTextView) convertView.findViewById(R.id.textMore);
		
		iv.setImageResource(this.list.get(position).getIcon());
		textMore.setText(this.list.get(position).getTitle());
		
		return convertView;
	}

}
