/*
 * Presents flight schedules as an expandable list: titles supplies the group order and each title
 * looks up its ScheduleModel in data. A group row shows departure and arrival times plus a tick
 * under each weekday the flight operates. Its single child row shows aircraft type, flight number
 * and number of stops. Group and child read the same model, so every title needs an entry in the
 * map.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.ScheduleModel;

import java.util.List;
import java.util.Map;

import me.architania.archlib.view.TypefaceTextView;

public class ScheduleAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> titles;
    private Map<String,ScheduleModel> data;

    public ScheduleAdapter(Context context, List<String> titles, Map<String, ScheduleModel> data) {
        this.context = context;
        this.titles = titles;
        this.data = data;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is unused; with one child per group, the child is the group's own model.
        return data.get(titles.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no view is passed in; both texts are overwritten on every call,
            // so reuse leaves nothing stale.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule_child, null, false);
        }
        TypefaceTextView textAircraftType = (TypefaceTextView) convertView.findViewById(R.id.textAircraftType);
        TypefaceTextView textNumOfStop = (TypefaceTextView) convertView.findViewById(R.id.textNumOfStop);
        ScheduleModel sm = data.get(titles.get(groupPosition));
        // Text is the literal Boeing, then the aircraft type value and the flight number,
        // separated by spaces.
        textAircraftType.setText("Boeing "+sm.getTypeOfAirCraft()+" "+sm.getFlightNumber());
        textNumOfStop.setText("Number of stops : "+sm.getNumberOfStop());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at one: each group expands to a single detail row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(titles.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return titles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Convert views are reused, so each day icon (the layout gives it none) is cleared before the
     * loop below sets tick icons for the current schedule.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule_group, null, false);
        }
        TypefaceTextView textTime = (TypefaceTextView) convertView.findViewById(R.id.textTime);
        ScheduleModel sm = data.get(titles.get(groupPosition));
        textTime.setText(sm.getDepartureTime()+" - "+sm.getArrivalTime());

        ImageView mon = (ImageView) convertView.findViewById(R.id.mon);
        ImageView tue = (ImageView) convertView.findViewById(R.id.tue);
        ImageView wed = (ImageView) convertView.findViewById(R.id.wed);
        ImageView thu = (ImageView) convertView.findViewById(R.id.thu);
        ImageView fri = (ImageView) convertView.findViewById(R.id.fri);
        ImageView sat = (ImageView) convertView.findViewById(R.id.sat);
        ImageView sun = (ImageView) convertView.findViewById(R.id.sun);

        mon.setImageDrawable(null);
        tue.setImageDrawable(null);
        wed.setImageDrawable(null);
        thu.setImageDrawable(null);
        fri.setImageDrawable(null);
        sat.setImageDrawable(null);
        sun.setImageDrawable(null);
        // Each character of getDayOfOperation is read as a digit, 1 for Monday through 7 for
        // Sunday, and ticks that day; for 135, Monday, Wednesday and Friday are ticked. Digits 0,
        // 8 and 9 match no case and are ignored. A non-digit throws NumberFormatException, which
        // is printed and skipped so the remaining characters are still read.
        char[] array = sm.getDayOfOperation().toCharArray();
        for (int i = 0; i < array.length; i++) {
            try {
                int num = Integer.parseInt(array[i]+"");
                switch (num) {
                    case 1:
                        mon.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 2:
                        tue.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 3:
                        wed.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 4:
                        thu.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 5:
                        fri.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 6:
                        sat.setImageResource(R.drawable.mini_centang_icon);
                        break;
                    case 7:
                        sun.setImageResource(R.drawable.mini_centang_icon);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift if titles changes, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display only and take no selection.
        return false;
    }
}
