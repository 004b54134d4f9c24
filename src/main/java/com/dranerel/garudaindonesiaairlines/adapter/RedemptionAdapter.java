/*
 * Fills a redemption-history list where each RedemptionModel shows its valid-from date, award
 * short name and award type. Rows are striped white and sky blue, and a new row is inflated on
 * every call.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.RedemptionModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class RedemptionAdapter extends BaseAdapter {
    private Context context;
    private List<RedemptionModel> list;

    public RedemptionAdapter(Context context, List<RedemptionModel> list) {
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
       View view = LayoutInflater.from(context).inflate(R.layout.item_redemption_history, null, false);
        LinearLayout layoutItem = (LinearLayout) view.findViewById(R.id.layoutItem);
        TypefaceTextView textDate = (TypefaceTextView) view.findViewById(R.id.textDate);
        TypefaceTextView textVoucherID = (TypefaceTextView) view.findViewById(R.id.textVoucherID);
        TypefaceTextView textType = (TypefaceTextView) view.findViewById(R.id.textType);

        // Even positions are white and odd ones blue_sky, so row 0 is white, row 1 blue, row 2
        // white again.
        if (position % 2 == 0) {
            layoutItem.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            layoutItem.setBackgroundColor(context.getResources().getColor(R.color.blue_sky));
        }

        try {
            // getValidFrom is read as day, numeric month and four-digit year joined by hyphens,
            // then shown with an abbreviated month name in the default locale. Any failure,
            // including null or another layout, is swallowed and textDate keeps its layout text.
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Date date = sdf.parse(list.get(position).getValidFrom());
            textDate.setText(sdf2.format(date));
        } catch (Exception e) {
        }

        textVoucherID.setText(list.get(position).getAwardShortName());
        textType.setText(list.get(position).getAwardType());

        return view;
    }
}
