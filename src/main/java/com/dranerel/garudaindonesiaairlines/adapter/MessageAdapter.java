/*
 * Lists messages as rows showing a read-state dot, the subject, and a shortened send date and
 * time. Each row and its top layout are tagged with the row position. Every top layout gets the
 * one touch listener passed to the constructor, which can read that tag to tell which message was
 * touched.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.MessageModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class MessageAdapter extends BaseAdapter{
	
	private Context context;
	private List<MessageModel> list;
	private View.OnTouchListener listener;
	
	public MessageAdapter(Context context, List<MessageModel> list, View.OnTouchListener listener){
		this.context = context;
		this.list = list;
		this.listener = listener;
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
		View view = LayoutInflater.from(context).inflate(R.layout.item_message, null, false);
		view.setTag(position);
		LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.topLayout);
		ImageView dot = (ImageView) view.findViewById(R.id.ivDot);
		TypefaceTextView textSubject = (TypefaceTextView) view.findViewById(R.id.textSubject);
		TypefaceTextView textDate = (TypefaceTextView) view.findViewById(R.id.textDate);
		TypefaceTextView textTime = (TypefaceTextView) view.findViewById(R.id.textTime);
		MessageModel mm = this.list.get(position);
		
		// A seen message gets the white dot and an unseen one the blue dot.
		if(mm.isHasBeenSeen())
			dot.setBackgroundResource(R.drawable.white_circle);
		else
			dot.setBackgroundResource(R.drawable.blue_circle);
		
		textSubject.setText(mm.getSubject());
		String date = mm.getSendDate();
		String time = "";

		// Expects a send date shaped yyyy-MM-dd HH:mm:ss. The date becomes dd/MM/yy by reordering
		// its parts and dropping the first two digits of the year, and the time keeps hours and
		// minutes. If the date part has fewer than three pieces, the raw text is shown with an
		// empty time. If only the time part is missing, the date is still reformatted and the time
		// stays empty.
		try {
			String[] splits = date.split("\\s+");
			String[] dates = splits[0].split("-");
			date = dates[2] + "/" + dates[1] + "/" + dates[0].substring(2);
			String[] times = splits[1].split(":");
			time = times[0] + ":" + times[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		textDate.setText(date);
		textTime.setText(time);
		
		// Tagging the top layout as well lets the shared listener find the position from the view
		// it receives.
		topLayout.setTag(position);
		topLayout.setOnTouchListener(this.listener);
		
		return view;
	}

}
