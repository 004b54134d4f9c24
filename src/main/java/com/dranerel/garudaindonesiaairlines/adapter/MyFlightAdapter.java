/*
 * Builds one row per AvailabilityModel showing flight number, booking code, service class,
 * departure day and date, and one segment line per leg. Rows are inflated fresh on each getView
 * call. The type given to the constructor decides whether the info block and the companion button
 * appear. Tapping that button packs the model's JSON and departure time into a Bundle, then swaps
 * a Companion2 fragment into the container through the given FragmentManager and adds the swap to
 * the back stack.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Companion2;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityModel;

import id.co.asyst.mobile.android.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

public class MyFlightAdapter extends BaseAdapter{
    private Context context;
    private List<AvailabilityModel> list;
    /**
     * 0 shows layoutInfo and btnFC on every row; any other value hides both.
     */
    private int type = 0;
    /**
     * Target of the fragment replace; it is cast to FrameLayout and its id is used, so it must be
     * a FrameLayout with an id.
     */
    private ViewGroup container;
    /**
     * Parses getOutDate values made of two-digit day, three-letter month and two-digit year joined
     * by hyphens; Locale.ENGLISH keeps the month abbreviations parseable whatever the device
     * language.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
    /**
     * Shows the parsed date with full month name and four-digit year, in the device's default
     * locale since none is given.
     */
    private static SimpleDateFormat sdfText = new SimpleDateFormat("dd MMMM yyyy");
    private FragmentManager fm;

    public MyFlightAdapter(Context context, List<AvailabilityModel> list, int type, ViewGroup vg, FragmentManager fm) {
        this.context = context;
        this.list = list;
        this.type = type;
        this.container = vg;
        this.fm = fm;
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // convertView is ignored and a new row is inflated every time, so layoutFlight starts
        // empty; a recycled row would still hold the segment views added on an earlier call.
        view = LayoutInflater.from(context).inflate(R.layout.item_my_flight, null, false);
        TypefaceTextView textDay = (TypefaceTextView) view.findViewById(R.id.textDay);
        TypefaceTextView textDate = (TypefaceTextView) view.findViewById(R.id.textDate);
        TypefaceTextView textFlight = (TypefaceTextView) view.findViewById(R.id.textFlight);
        TypefaceTextView textTrip = (TypefaceTextView) view.findViewById(R.id.textTrip);
        TypefaceTextView textClass = (TypefaceTextView) view.findViewById(R.id.textClass);
        TypefaceTextView textBookingCode = (TypefaceTextView) view.findViewById(R.id.textBookingCode);
        LinearLayout layoutFlight = (LinearLayout) view.findViewById(R.id.layoutFlight);
        LinearLayout layoutInfo = (LinearLayout) view.findViewById(R.id.layoutInfo);
        Button btnFC = (Button) view.findViewById(R.id.btnFlightCompanion);
        final AvailabilityModel am = list.get(i);
        textFlight.setText("Flight : "+am.getFlightNumber());
        textBookingCode.setText(am.getBookingCode());
        textTrip.setText("");
        textClass.setText(am.getServiceClass());
        String date = am.getOutDate();
        try {
            // On a parse failure the trace is printed and textDay and textDate keep their layout
            // text, while the rest of the row still fills in.
            Calendar c = DateUtils.getCalendar(sdf.parse(date));
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            textDay.setText(DateUtils.getDayOfWeekFull(dayOfWeek));
            textDate.setText(sdfText.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A model with legs in getIndirectAvailability gets one item_flight view per leg, in array
        // order; with an empty array the model's own origin, destination and times fill a single
        // view. For two legs, layoutFlight ends with two stacked segment views.
        if (am.getIndirectAvailability().length > 0) {
            for (int j = 0; j < am.getIndirectAvailability().length; j++) {
                View viewItem = LayoutInflater.from(context).inflate(R.layout.item_flight, null, false);
                TypefaceTextView textOrigin = (TypefaceTextView) viewItem.findViewById(R.id.text_origin);
                TypefaceTextView textDest = (TypefaceTextView) viewItem.findViewById(R.id.text_destination);
                TypefaceTextView textDep = (TypefaceTextView) viewItem.findViewById(R.id.text_departure_time);
                TypefaceTextView textArr = (TypefaceTextView) viewItem.findViewById(R.id.text_arrival_time);
                textOrigin.setText(am.getIndirectAvailability()[j].getOrigin());
                textDest.setText(am.getIndirectAvailability()[j].getDestination());
                textDep.setText(am.getIndirectAvailability()[j].getOutTime());
                textArr.setText(am.getIndirectAvailability()[j].getRetTime());
                layoutFlight.addView(viewItem);
            }
        } else {
            View viewItem = LayoutInflater.from(context).inflate(R.layout.item_flight, null, false);
            TypefaceTextView textOrigin = (TypefaceTextView) viewItem.findViewById(R.id.text_origin);
            TypefaceTextView textDest = (TypefaceTextView) viewItem.findViewById(R.id.text_destination);
            TypefaceTextView textDep = (TypefaceTextView) viewItem.findViewById(R.id.text_departure_time);
            TypefaceTextView textArr = (TypefaceTextView) viewItem.findViewById(R.id.text_arrival_time);
            textOrigin.setText(am.getOrigin());
            textDest.setText(am.getDestination());
            textDep.setText(am.getOutTime());
            textArr.setText(am.getRetTime());
            layoutFlight.addView(viewItem);
        }
        if (type == 0) {
            layoutInfo.setVisibility(View.VISIBLE);
            btnFC.setVisibility(View.VISIBLE);
        } else {
            layoutInfo.setVisibility(View.GONE);
            btnFC.setVisibility(View.GONE);
        }
        btnFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new fragment gets everything through the Bundle: the raw JSON of this row's
                // model, the reformatted departure moment and a source tag.
                Companion2 companion2 = new Companion2(context, container);
                Bundle b = new Bundle();
                b.putString("param", am.getJson());
                Logger.log("BAAAA "+am.getOutDate()+am.getOutTime());
                Date tempDate = null;
                try {
                    // Date and time are joined with a space to fit the pattern, then re-emitted
                    // below as day, short month, four-digit year and 24-hour time.
                    tempDate = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.ENGLISH).parse(am.getOutDate()+" "+am.getOutTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                b.putString("date", new SimpleDateFormat("dd MMM yyyy HH:mm").format(tempDate));
                b.putString("source", "myflightadapter");
                companion2.setArguments(b);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                        R.animator.slide_in_left, R.animator.slide_out_right);
                // replace removes whatever fragment sits in the container; addToBackStack lets the
                // back key restore it, playing the second animation pair on that pop.
                fragmentTransaction.replace(((FrameLayout) container).getId(), companion2);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return view;
    }
}
