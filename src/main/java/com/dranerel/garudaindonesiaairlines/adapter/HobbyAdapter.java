/*
 * Shows hobby choices as rows, each with an icon chosen by the hobby id and the title. Checked
 * hobbies also get a tick image and a tinted background. getCount, getItem and getItemId read the
 * list given to the constructor, and getView builds a fresh row on each call from the HobbyModel
 * at that position.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.HobbyModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class HobbyAdapter extends BaseAdapter{
	
	private Context context;
	private List<HobbyModel> list;
	
	public HobbyAdapter(Context context, List<HobbyModel> list){
		this.context = context;
		this.list	 = list;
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
		// Because the row is inflated fresh on each call, unchecked rows only need their
		// background set. Their tick image stays as the layout defines it.
		View view = LayoutInflater.from(context).inflate(R.layout.item_hobby, null, false);
		RelativeLayout layoutItem = (RelativeLayout) view.findViewById(R.id.layoutItem);
		ImageView iv = (ImageView) view.findViewById(R.id.ivHobby);
		TypefaceTextView text = (TypefaceTextView) view.findViewById(R.id.textHobby);
		ImageView ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
		HobbyModel hm = this.list.get(position);
		text.setText(hm.getTitle());

		if(hm.isChecked()){
			text.setTextColor(context.getResources().getColor(R.color.white));

			// Checked rows cycle through three tick and colour pairs by position. Positions 0, 3
			// and 6 use the dark tick with hobby_selected_color2, positions 1, 4 and 7 the blue
			// tick with hobby_selected_color3, and positions 2, 5 and 8 the light tick with
			// hobby_selected_color. For example, position 4 gives 4 % 3 = 1.
			if(position % 3 == 0){
				ivCheck.setImageResource(R.drawable.mini_check_blue_dark_icon);
				layoutItem.setBackgroundColor(context.getResources().getColor(R.color.hobby_selected_color2));
			}else if(position % 3 == 1){
				ivCheck.setImageResource(R.drawable.mini_blue_check_icon);
				layoutItem.setBackgroundColor(context.getResources().getColor(R.color.hobby_selected_color3));
			}else {
				ivCheck.setImageResource(R.drawable.mini_check_blue_light_icon);
				layoutItem.setBackgroundColor(context.getResources().getColor(R.color.hobby_selected_color));
			}
		}	
		else{
			layoutItem.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		// The id is a string that is parsed to choose the icon. A null or non-numeric id throws;
		// the exception is printed and caught, and the layout's own image stays. An id with no
		// matching case also keeps that image, without an exception.
		try {
			switch (Integer.parseInt(hm.getId())) {
				case 1:
					iv.setImageResource(R.drawable.mini_reading_icon);
					break;
				case 2:
					iv.setImageResource(R.drawable.mini_art_icon);
					break;
				case 3:
					iv.setImageResource(R.drawable.mini_music_icon);
					break;
				case 4:
					iv.setImageResource(R.drawable.mini_movies_icon);
					break;
				case 5:
					iv.setImageResource(R.drawable.mini_traveling_icon);
					break;
				case 6:
					iv.setImageResource(R.drawable.mini_golf_icon);
					break;
				case 7:
					iv.setImageResource(R.drawable.mini_running_icon);
					break;
				case 9:
					iv.setImageResource(R.drawable.mini_tennis_icon);
					break;
				case 10:
					iv.setImageResource(R.drawable.mini_fishing_icon);
					break;
				case 11:
					iv.setImageResource(R.drawable.mini_shopping_icon);
					break;
				case 12:
					iv.setImageResource(R.drawable.mini_otomotive_icon);
					break;
				case 30:
					iv.setImageResource(R.drawable.mini_photography_icon);
					break;
				case 31:
					iv.setImageResource(R.drawable.mini_games_icon);
					break;
				case 32:
					iv.setImageResource(R.drawable.mini_dinning_icon);
					break;
				case 33:
					iv.setImageResource(R.drawable.mini_fitness_icon);
					break;
				case 34:
					iv.setImageResource(R.drawable.mini_diving_icon);
					break;
				case 35:
					iv.setImageResource(R.drawable.mini_surfing_icon);
					break;
				case 36:
					iv.setImageResource(R.drawable.mini_cycling_icon);
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return view;
	}

}
