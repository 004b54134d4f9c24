/*
 * Shows a list of MoreModel titles, choosing one of two row layouts by the constructor's type: 0
 * uses the layout with an icon, any other value the plain one. Each call inflates a new row rather
 * than reusing convertView.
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

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class ProfileAdapter extends BaseAdapter {
    private Context context;
    private List<MoreModel> list;
    /**
     * Fixed for the adapter's life; it picks the row layout for every position.
     */
    private int type = 0;

    public ProfileAdapter(Context context, List<MoreModel> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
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
        View view;

        if (type == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.item_profile_w_ic, null, false);
            TypefaceTextView text = (TypefaceTextView) view.findViewById(R.id.textProfile);
            ImageView iv = (ImageView) view.findViewById(R.id.ivProfile);
            text.setText(list.get(position).getTitle());
            // Icons are tied to position, not to the model, so the list order must match: 0
            // personal, 1 contact, 2 address, 3 relatives, 4 security, 5 hobby. Rows from position
            // 6 on keep whatever image the layout gives ivProfile.
            switch (position) {
                case 0:
                    iv.setImageResource(R.drawable.mini_personal_icon);
                    break;
                case 1:
                    iv.setImageResource(R.drawable.mini_contact_icon);
                    break;
                case 2:
                    iv.setImageResource(R.drawable.mini_address_icon);
                    break;
                case 3:
                    iv.setImageResource(R.drawable.mini_relatives_icon);
                    break;
                case 4:
                    iv.setImageResource(R.drawable.mini_security_icon);
                    break;
                case 5:
                    iv.setImageResource(R.drawable.mini_hobby_icon);
                    break;
            }
        } else {
            // Only the title is set here; no image view is looked up.
            view = LayoutInflater.from(context).inflate(R.layout.item_profile, null, false);
            TypefaceTextView text = (TypefaceTextView) view.findViewById(R.id.textProfile);
            text.setText(list.get(position).getTitle());
        }
        return view;
    }
}
