/*
 * Loads the slider banners. loadBanner fetches the banner JSON with a GET request, cached as
 * "MainBanner2.json", and parseBanner rebuilds the given SliderLayout from the
 * root/mobile-content/slide-show-banner array. Each slide's image is fetched through its own
 * ImageCacheManager and set when the cached file path arrives. Tapping a slide opens
 * InAppBrowserActivity at that slide's link, started from the context given to the constructor.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.dranerel.garudaindonesiaairlines.fragment.sub.InAppBrowserActivity;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;

import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.requestenums.ActionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerManager {
    private Context context;

    public BannerManager(Context context) {
        this.context = context;
    }

    public void loadBanner(final SliderLayout mDemoSlider) {
        JsonCacheManager jsonCacheManager = new JsonCacheManager(context, "MainBanner2.json");
        // Cached data stays valid for five minutes.
        jsonCacheManager.setCacheTTL(JsonCacheManager.ONE_MINUTE * 5);
        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setActionMethod(ActionMethod.GET);
        conn.setUrl("https://api.example:8443/garuda-info/1.0.0/MainBanner2?os=android");

        jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
            @Override
            public void onLoaded(JSONObject jsonObject) {
                parseBanner(jsonObject, mDemoSlider);
            }
        });

        jsonCacheManager.setConnectionManager(conn);

        jsonCacheManager.loadJSONObject();
    }

    private void parseBanner(JSONObject json, final SliderLayout mDemoSlider) {
        JSONArray array = null;
        try {
            array = json.getJSONObject("root").getJSONObject("mobile-content").getJSONArray("slide-show-banner");
            // Existing slides are cleared only after the banner array is found, so a reply without
            // that path keeps the old slides; a successful reload replaces them instead of
            // appending.
            mDemoSlider.removeAllSliders();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // JSONHelper returns an empty string for a missing field instead of aborting the
                // loop.
                String imagePath = JSONHelper.getString(obj, "imagePath");
                final String imageLink = JSONHelper.getString(obj, "imageLink");
                final DefaultSliderView textSliderView = new DefaultSliderView(context);
                textSliderView
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                // The link travels in the slide's own bundle, and the click handler reads it back
                // from the clicked slider.
                textSliderView.bundle(new Bundle()).getBundle().putString("imageLink", imageLink);
                textSliderView
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {

                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                String url = slider.getBundle().getString("imageLink");
                                Bundle b = new Bundle();
                                b.putInt("code", 4);
                                b.putString("url", url);
                                Intent i = new Intent(context,
                                        InAppBrowserActivity.class);
                                i.putExtras(b);
                                context.startActivity(i);

                            }
                        });
                // The slide is added right away and shows its image only when onLoaded supplies
                // the cached file path; expiry is ignored.
                ImageCacheManager imageCacheManager = new ImageCacheManager(context);
                imageCacheManager.setImageCacheListener(new ImageCacheManager.ImageCacheListener() {
                    @Override
                    public void onLoaded(Object extraData, Bitmap bmp, long ttl, String filePathName) {
                        textSliderView.image(filePathName);
                    }

                    @Override
                    public void onExpired(int requestId, long ttl) {

                    }
                });
                imageCacheManager.request(textSliderView, imagePath);

                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
            mDemoSlider
                    .setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            // Slides advance every 4000 ms.
            mDemoSlider.setDuration(4000);
            mDemoSlider.postInvalidate();
        } catch (JSONException e) {
            // An entry that is not an object stops the loop, leaving the slides added so far
            // without the transformer, indicator and timing settings.
            e.printStackTrace();
        }

    }
}
