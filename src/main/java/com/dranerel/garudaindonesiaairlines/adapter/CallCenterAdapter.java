/*
 * Lists call-centre countries, each with a nested block per city showing address, phone, fax and
 * opening hours. Every call inflates a fresh country row and one child view per City, and all text
 * is parsed as HTML.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.City;
import com.dranerel.garudaindonesiaairlines.model.Country;
import com.dranerel.garudaindonesiaairlines.model.DetailOfficeModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class CallCenterAdapter extends BaseAdapter
{
	private List<Country> list;
	private Context context;
	
	public CallCenterAdapter(Context context, List<Country> list)
	{
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// No convertView reuse here, because city children are appended to layoutCity and a reused
		// row would pile up old entries.
		View view = LayoutInflater.from(context).inflate(R.layout.item_call_center, null, false);
		
		TypefaceTextView textCountry = (TypefaceTextView) view.findViewById(R.id.textCountry);
		LinearLayout layoutCity = (LinearLayout) view.findViewById(R.id.layoutCity);
		
		textCountry.setText(Html.fromHtml(list.get(position).getCountryName()));
		City[] city = list.get(position).getCities();
		
		// A country with zero cities gets a row with only its name.
		for(int i = 0; i < city.length; i++)
		{
			View view1 = LayoutInflater.from(context).inflate(R.layout.item_city, null, false);
			
			TypefaceTextView textCityName = (TypefaceTextView) view1.findViewById(R.id.textCity);
			TypefaceTextView textAddress = (TypefaceTextView) view1.findViewById(R.id.textAddress);
			TypefaceTextView textTelp = (TypefaceTextView) view1.findViewById(R.id.textTelp);
			TypefaceTextView textFax = (TypefaceTextView) view1.findViewById(R.id.textFax);
			TypefaceTextView textOpHour = (TypefaceTextView) view1.findViewById(R.id.textOpHour);
			
			textCityName.setText(Html.fromHtml(city[i].getCityName()));
			DetailOfficeModel dom = city[i].getDetailOffice();
			textAddress.setText(Html.fromHtml(dom.getAddress()));
			// Joining the parsed HTML to a String keeps only its plain text, so markup styling is
			// lost but entities are still decoded.
			textTelp.setText("Telp. : " + Html.fromHtml(dom.getTelp()));
			// An empty fax or opening-hours value hides that line instead of showing just a label.
			if(dom.getFax().length() == 0)
			{
				textFax.setVisibility(View.GONE);
			}
			else
			{
				textFax.setText("Fax : " + Html.fromHtml(dom.getFax()));
			}
			if(dom.getOpHour().length() == 0)
			{
				textOpHour.setVisibility(View.GONE);
			}
			else
			{
				textOpHour.setText("Op Hour : " + Html.fromHtml(dom.getOpHour()));
			}
			
			// Children are appended in array order, so cities appear in the order getCities
			// returns them.
			layoutCity.addView(view1);
		}
		
		return view;
	}
}
