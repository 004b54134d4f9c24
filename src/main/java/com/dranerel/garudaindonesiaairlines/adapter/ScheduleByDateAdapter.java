/*
 * Lists ScheduleModel entries as striped rows with order number, origin, destination, departure
 * and arrival times, flight number and stops. Every call inflates a new row, so nothing carries
 * over from a recycled view.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.ScheduleModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class ScheduleByDateAdapter extends BaseAdapter{
    private Context context;
    private List<ScheduleModel> list;

    public ScheduleByDateAdapter(Context context, List<ScheduleModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(context).inflate(R.layout.item_schedule, null, false);
        TypefaceTextView textNo = (TypefaceTextView) view.findViewById(R.id.textNo);
        TypefaceTextView textFrom = (TypefaceTextView) view.findViewById(R.id.textFrom);
        TypefaceTextView textTo = (TypefaceTextView) view.findViewById(R.id.textTo);
        TypefaceTextView textDep = (TypefaceTextView) view.findViewById(R.id.textDep);
        TypefaceTextView textArr = (TypefaceTextView) view.findViewById(R.id.textArr);
        TypefaceTextView textFlightNo = (TypefaceTextView) view.findViewById(R.id.textFlightNo);
        TypefaceTextView textNumStop = (TypefaceTextView) view.findViewById(R.id.textNumStop);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.layoutItem);

        // Even rows white, odd rows blue_sky, so neighbouring rows always differ.
        if (i % 2 == 0) {
            ll.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            ll.setBackgroundColor(context.getResources().getColor(R.color.blue_sky));
        }

        // An order of -1 leaves the number column blank; any other value, zero included, is shown
        // as its decimal text, so 3 shows 3.
        if (list.get(i).getOrder() == -1) {
            textNo.setText("");
        } else {
            textNo.setText(list.get(i).getOrder() + "");
        }
        textFrom.setText(list.get(i).getFrom());
        textTo.setText(list.get(i).getTo());
        textDep.setText(list.get(i).getDepartureTime());
        textArr.setText(list.get(i).getArrivalTime());
        textFlightNo.setText(list.get(i).getFlightNumber());
        textNumStop.setText(list.get(i).getNumberOfStop());

        return view;
    }
}
