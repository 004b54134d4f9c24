/*
 * Binds a list of BestFareModel entries to rows showing route, fare, trip type, class, issue date
 * and a preview image. Rows use the view-holder pattern, and each holder owns its own
 * ImageCacheManager that loads the preview asynchronously and fades it in. The Book button on
 * every row switches the supplied ViewPager to page 1.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.manager.ImageCacheManager;
import com.dranerel.garudaindonesiaairlines.model.BestFareModel;

import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

public class BestFareAdapter extends BaseAdapter
{
	private Context context;
	private List<BestFareModel> list;
	/**
	 * Holds the holder for whichever row getView is binding at the moment, so it changes on every
	 * call.
	 */
	private ViewHolder viewHolder;
	private ViewPager vp;
	
	public BestFareAdapter(Context context, List<BestFareModel> list, ViewPager vp)
	{
		this.context = context;
		this.list = list;
		this.vp = vp;
	}
	
	public class ViewHolder
	{
		TypefaceTextView textOrigin, textDestination, textFare, textTripType, textClass, textDateIssue;
		ImageView ivPreview;
		ProgressBar progressBar;
		/**
		 * Each recycled row keeps its own cache manager, and the holder itself is passed as the
		 * request tag.
		 */
		ImageCacheManager imageCahceManager;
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
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_best_offer, null, false);
			
			TypefaceTextView textOrigin = (TypefaceTextView) convertView.findViewById(R.id.textOrigin);
			TypefaceTextView textDestination = (TypefaceTextView) convertView.findViewById(R.id.textDestination);
			TypefaceTextView textFare = (TypefaceTextView) convertView.findViewById(R.id.textFare);
			TypefaceTextView textTripType = (TypefaceTextView) convertView.findViewById(R.id.textTripType);
			TypefaceTextView textClass = (TypefaceTextView) convertView.findViewById(R.id.textClass);
			TypefaceTextView textDateIssue = (TypefaceTextView) convertView.findViewById(R.id.textDateIssue);
			ImageView ivPreview = (ImageView) convertView.findViewById(R.id.ivPreview);
			ProgressBar imageProgressBar = (ProgressBar) convertView.findViewById(R.id.image_progressbar);
			viewHolder = new ViewHolder();
			viewHolder.ivPreview = ivPreview;
			viewHolder.textClass = textClass;
			viewHolder.textDateIssue = textDateIssue;
			viewHolder.textDestination = textDestination;
			viewHolder.textFare = textFare;
			viewHolder.textOrigin = textOrigin;
			viewHolder.textTripType = textTripType;
			viewHolder.progressBar = imageProgressBar;
			viewHolder.imageCahceManager = new ImageCacheManager(context);
            // one day
            viewHolder.imageCahceManager.setCacheTTL(86400000L);
            viewHolder.imageCahceManager.setImageCacheListener(new ImageCacheManager.ImageCacheListener()
		    {
		        @Override
		        public void onLoaded(Object obj, Bitmap bitmap, long timestamp, String key)
		        {
		        	// obj is the holder given to request below, so the image lands in the row that
		        	// asked for it.
		        	ViewHolder iv = (ViewHolder)obj;
		        	iv.progressBar.setVisibility(View.GONE);
		        	// Alpha goes from 0 to 1, which makes this a fade-in, starting 50 ms late and
		        	// lasting 500 ms.
		        	Animation fadeOut = new AlphaAnimation(0, 1);
		        	fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
		        	fadeOut.setStartOffset(50);
		        	fadeOut.setDuration(500);
		            if(bitmap != null)
		            {
		            	iv.ivPreview.setAnimation(fadeOut);
		                iv.ivPreview.setImageBitmap(bitmap);
		            }
		            else
		            {
		            	iv.ivPreview.setAnimation(fadeOut);
		            	// A null bitmap shows the bundled jakarta_thumb placeholder instead of
		            	// leaving the image blank.
		            	iv.ivPreview.setImageResource(R.drawable.jakarta_thumb);
		            }
		        }

				@Override
				public void onExpired(int index, long timestamp) 
				{
				}
		    });
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The listener is set again on every bind, whether the row is new or recycled.
		Button btnBook = (Button)convertView.findViewById(R.id.bookBtn);
		btnBook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Page 1 is the second page of the pager. Any exception thrown here is
					// swallowed.
					vp.setCurrentItem(1);
				}
				catch(Exception e) {}
			}
		});
		
		// Only "r", in either case, counts as a return trip, and every other value shows "One
		// Way".
		if(list.get(
				position).getTripType().equalsIgnoreCase("r"))
		{
			viewHolder.textTripType.setText("Return");
		}
		else
		{
			viewHolder.textTripType.setText("One Way");
		}
		
		viewHolder.progressBar.setVisibility(View.VISIBLE);
		viewHolder.textOrigin.setText(list.get(position).getOrigin());
		viewHolder.textDestination.setText(list.get(position).getDestination());
		viewHolder.textFare.setText(list.get(position).getCurrency() + " " + list.get(position).getPrice());
		// The class code maps as e→Economy, b→Business and f→First Class, in any case. Any other
		// code clears the label so a recycled row shows no stale text.
		if(list.get(position).getClassType().equalsIgnoreCase("e"))
		{
			viewHolder.textClass.setText("Economy");
		}
		else if(list.get(position).getClassType().equalsIgnoreCase("b"))
		{
			viewHolder.textClass.setText("Business");
		}
		else if(list.get(position).getClassType().equalsIgnoreCase("f"))
		{
			viewHolder.textClass.setText("First Class");
		}
		else
		{
			viewHolder.textClass.setText("");
		}
		viewHolder.textDateIssue.setText(Html.fromHtml(list.get(position).getDateOfIssue()));
		
		// The old bitmap is cleared first so a recycled row does not show its previous image while
		// the new one loads.
		viewHolder.ivPreview.setImageBitmap(null);
		 // An empty URL skips the request, which leaves the image blank and the progress bar
		 // visible.
		 if(!"".equals(list.get(position).getImageUrl()))
         {
			 viewHolder.imageCahceManager.request(viewHolder, list.get(position).getImageUrl());
         }
		
		return convertView;
	}

}
