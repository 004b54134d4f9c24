/*
 * Shows a card image file full screen, fit to the screen and rotated 90 degrees, reading its path
 * from the img-url extra.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

public class ShowCardFullScreenActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if(getIntent()!=null){
			Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("img-url"));
			// decodeFile returns null for a missing or unreadable path, which leaves an empty
			// view.
			if(bitmap!=null){
				iv.setImageBitmap(BitmapUtils.rotateBitmap(bitmap, 90f));
			}
		}
		
		setContentView(iv);
	}
}
