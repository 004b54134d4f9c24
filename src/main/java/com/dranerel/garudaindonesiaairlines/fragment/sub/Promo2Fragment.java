/*
 * Shows a list of sales promotions fetched from the network, with a rotating plane image over a
 * loading layout while the request is pending. getPromo checks connectivity and queues one GET. On
 * failure, it shows the response text in a dialog. On success, it parses
 * root.content-list.list-group into PromoModel entries that replace the shown list on the UI
 * thread. Each entry's picture is fetched separately through retrieveImage, whose callback stores
 * the bitmap on the entry and refreshes the adapter, so pictures can appear after the text.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.PromoAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.PromoModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Promo2Fragment extends BaseFragment {

    /**
     * Used here only to check connectivity before the promo request is queued.
     */
    private Connection conn;

    private Session session;

    private RelativeLayout layoutLoading;

    /**
     * The adapter is given this list object, so updates clear and refill it in place on the UI
     * thread instead of assigning a new list.
     */
    private List<PromoModel> list;

    private PromoAdapter adapter;

    private Animation rotate;

    private ImageView ivPlane;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.setTabIndex(2);

        conn = new Connection(getActivity());
        session = new Session(getActivity());

        View view = inflater.inflate(R.layout.fragment_promo_2, container, false);

        ListView lvPromo = (ListView) view.findViewById(R.id.listPromo);

        ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
        rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        ivPlane.startAnimation(rotate);

        layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);

        list = new ArrayList<>();

        // The adapter needs the enclosing ViewPager. When the fragment is hosted directly, that is
        // the container's parent; otherwise the grandparent is cast, and that cast throws if it is
        // not a ViewPager.
        if(container.getParent() instanceof ViewPager) {
            adapter = new PromoAdapter(getActivity(), list, (ViewPager)container.getParent());
        }else{
            adapter = new PromoAdapter(getActivity(), list, (ViewPager)container.getParent().getParent());
        }
        lvPromo.setAdapter(adapter);

        // Runs on every onCreateView, so each recreated view fetches the promotions again.
        this.getPromo();

        return view;
    }

    /**
     * When offline, no request is queued and only a dialog is shown. In that case the loading
     * layout and plane animation are not cleared, since only the response callback does that.
     */
    private void getPromo() {
        if(conn.isOnline()) {
            try {
                ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/info/1.0.0/SalesPromotion");
                ce.setHeaders(CommonCons.getHeader());
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(final int returnCode,final byte[] response) {
                        // The loading layout is hidden for any response, success or failure,
                        // before the result is examined.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivPlane.clearAnimation();
                                    layoutLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                        // A returnCode of -1 is treated as failure, and the response bytes are
                        // shown as the dialog message, decoded with the platform default charset.
                        if (returnCode == -1) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArchDialogFragment adf = new ArchDialogFragment(getActivity(), new String(response));
                                        adf.show(getFragmentManager(), "ArchDialog");
                                    }
                                });
                            }
                        }else {
                            String res = new String(response);
                            try {
                                // Entries are parsed into a separate list that replaces the shown
                                // list on the UI thread. A parse error leaves the shown list as is.
                                final List<PromoModel> parsed = new ArrayList<>();
                                JSONObject json = new JSONObject(res);
                                // A missing root, content-list, list-group or entry field throws.
                                // The catch then logs it, and no dialog is shown.
                                JSONObject root = json.getJSONObject("root");
                                JSONObject contentlist = root.getJSONObject("content-list");
                                JSONArray listgroup = contentlist.getJSONArray("list-group");

                                for(int i = 0; i < listgroup.length(); i++) {
                                    final JSONObject obj = listgroup.getJSONObject(i);
                                    final PromoModel pm = new PromoModel();
                                    pm.setTitle(obj.getString("titlelink"));
                                    pm.setImagelink(obj.getString("imagelink"));
                                    pm.setPagelink(obj.getString("pagelink"));
                                    pm.setSummary(obj.getString("summary"));

                                    // Each entry queues its own image request. Five entries mean
                                    // five requests, and each completion refreshes the whole
                                    // adapter once.
                                    retrieveImage(new RetrieveImageCallback() {
                                        @Override
                                        public void imageDownloaded(Bitmap image) {
                                            // If a picture arrives before the list swap below,
                                            // this refresh shows nothing new yet, and the later
                                            // swap's notifyDataSetChanged draws it.
                                            pm.setImage(image);
                                            if(getActivity() != null) {
                                                ((ContentActivity) getActivity()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }, obj.getString("imagelink"));

                                    // Adding happens after the image request is queued but before
                                    // any response. The image callback changes the same pm object
                                    // that ends up in the list.
                                    parsed.add(pm);
                                }

                                // A detached fragment drops the parsed entries here, though their
                                // image requests are already queued.
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            list.clear();
                                            list.addAll(parsed);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                // Passes null as the progress callback, where Promo1Fragment passes the activity.
                // The loading layout and plane animation serve as the progress display on this
                // screen.
                cq.setProgressBarCallback(null);
                cq.addConnection(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            if(getActivity() != null) {
                ArchDialogFragment adf = new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity");
                adf.show(getFragmentManager(), "ArchDialog");
            }
        }
    }

    /**
     * Resources are fetched up front, because getResources throws once the fragment is detached,
     * and the response may arrive after that.
     */
    private void retrieveImage(final RetrieveImageCallback callback, String fullpath) {
        try {
            final Resources resources = Promo2Fragment.this.getResources();
            ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
            Hashtable<String, String> headers = new Hashtable<>();
            // Only a no-cache header is sent, not the CommonCons headers used by the promo
            // request.
            headers.put("Cache-Control", "no-cache");
            ce.setHeaders(headers);
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(int returnCode, byte[] response) {
                    // On a failed request the callback is never invoked, so that entry keeps no
                    // image.
                    if(returnCode != -1) {
                        Bitmap image;
                        // fall back to the logo when the server sends no image
                        if(response.length == 0) {
                            image = BitmapFactory.decodeResource(resources, R.drawable.logo, BitmapUtils.getOptions());
                        }else{
                            // decodeByteArray returns null for bytes it cannot decode, and that
                            // null is passed on to the callback unchanged.
                            image = BitmapFactory.decodeByteArray(response,0, response.length, BitmapUtils.getOptions());
                        }
                        callback.imageDownloaded(image);
                    }
                }
            });
            ConnectionQueue cq = ConnectionQueue.getInstance();
            cq.setProgressBarCallback(null);
            cq.addConnection(ce);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counterpart to Promo1Fragment's onResume, which stores true under the same key.
        session.createSessionBoolean("isFirst", false);
    }
}
