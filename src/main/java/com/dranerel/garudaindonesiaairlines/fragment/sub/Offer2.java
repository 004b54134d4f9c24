/*
 * Shows the best-fare offers for an origin and destination pair given in the fragment arguments.
 * onCreateView starts a rotating plane animation, binds a BestFareAdapter over a list field, fills
 * the two text fields with the city names and requests the fares. The network callback parses each
 * record into a BestFareModel with formatted issue and travel date ranges. It then swaps the new
 * items into the list on the UI thread and hides the loading overlay whether or not parsing
 * succeeded. Each record also queues an image request whose bitmap is set on its model before the
 * list is refreshed.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.BestFareAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.BestFareModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import id.co.asyst.mobile.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offer2 extends BaseFragment {

    /**
     * Shared by the adapter and the response handler. Within this file it is only changed inside
     * runOnUiThread blocks.
     */
    private List<BestFareModel> list;

    private BestFareAdapter adapter;

    private ImageView ivPlane;
    private RelativeLayout layoutLoading;

    /**
     * Used only to check whether the device is online before the fare request is queued.
     */
    private Connection conn;
    private Session session;
    private Animation rotate;

    public Offer2(Context context, ViewGroup container) {
        super();
    }

    public Offer2() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        /*set tab index agar tersinkron ketika menekan tombol back pada device
        * pastikan paramter 2 sesuai dengan tab layout berdasarkan index position
        * untuk tab Offer berarti bernilai 2*/
        setTabIndex(2);
        conn = new Connection(getActivity());
        session = new Session(getActivity());
        View view = inflater.inflate(R.layout.fragment_best_offer_2_list, container, false);
        ListView lvOffer = (ListView) view.findViewById(R.id.lvOffer);
        ivPlane = (ImageView) view.findViewById(R.id.iv_plane);

        // The rotation runs until the response handler clears it, at the same moment the loading
        // overlay is hidden.
        rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        ivPlane.startAnimation(rotate);

        layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);

        list = new ArrayList<>();
        // The adapter needs the enclosing ViewPager. Depending on how the container is nested,
        // that is the container's parent or its grandparent, and the second case casts the
        // grandparent without checking it.
        if (container.getParent() instanceof ViewPager) {
            adapter = new BestFareAdapter(getActivity(), list, (ViewPager) container.getParent());
        } else {
            adapter = new BestFareAdapter(getActivity(), list, (ViewPager) container.getParent().getParent());
        }
        lvOffer.setAdapter(adapter);

        EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
        EditText etDest = (EditText) view.findViewById(R.id.et_dest);

        Bundle bundle = getArguments();
        // Without arguments no request is made, so the loading overlay and the animation stay
        // visible.
        if (bundle != null) {
            String originCode = bundle.getString("originCode");
            String originCity = bundle.getString("originCity");
            String destCode = bundle.getString("destinationCode");
            String destCity = bundle.getString("destinationCity");

            etOrigin.setText(originCity);
            etDest.setText(destCity);

            getBestfare(originCode, destCode);
        }

        return view;
    }

    /**
     * Fetches fares for the given codes if the device is online, or shows a dialog if it is not.
     * The codes are appended to the query as they are, so the ANYWHERE choice gives an empty
     * value, as in "dep=&arr=X".
     */
    private void getBestfare(String ori, String dest) {

        if (conn.isOnline()) {
            try {
                ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/airline-info/1.0.0/BestFare?dep=" + ori + "&arr=" + dest);
                Hashtable<String, String> headers = CommonCons.getHeader();
                ce.setHeaders(headers);
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(int returnCode, final byte[] response) {
                        //untuk parsing response body
                        if (returnCode == -1) {
                            // On a -1 return code the response bytes are shown as the dialog text,
                            // and the early return leaves the loading overlay visible.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArchDialogFragment archPromotion = new ArchDialogFragment(
                                                getActivity(), new String(response));
                                        archPromotion.show(getFragmentManager(), "ArchDialog");
                                    }
                                });
                            }
                            return;
                        }

                        String res = new String(response);
                        try {
                            // Records are parsed into a new list on the network thread and swapped
                            // in on the UI thread, so a parse failure leaves the shown list as is.
                            final List<BestFareModel> parsed = new ArrayList<>();
                            Logger.log("res=>" + res);
                            JSONObject data = new JSONObject(res);
                            // Records sit under root, QueryResult, datum_query_0, query-result,
                            // record. A missing level throws into the catch below, which leaves
                            // the list unchanged.
                            JSONObject root = data.getJSONObject("root");
                            JSONObject QueryResult = root.getJSONObject("QueryResult");
                            JSONObject datum_query_0 = QueryResult.getJSONObject("datum_query_0");
                            JSONObject query_result = datum_query_0.getJSONObject("query-result");
                            JSONArray record = query_result.getJSONArray("record");

                            for (int i = 0; i < record.length(); i++) {
                                JSONObject obj = record.getJSONObject(i);
                                final BestFareModel bfm = new BestFareModel();
                                bfm.setClassType(JSONHelper.getString(obj, "class"));
                                bfm.setCurrency(JSONHelper.getString(obj, "currency"));

                                // Issue and travel dates arrive as dd/MM/yyyy and are rewritten as
                                // day, short month name and year. The month text follows the
                                // device's default locale, and a date that cannot be parsed throws
                                // and abandons the whole batch.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                Date startDateIssue = sdf.parse(JSONHelper.getString(obj, "start_date_of_issue"));
                                Date endDateIssue = sdf.parse(JSONHelper.getString(obj, "end_date_of_issue"));
                                SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");

                                // Builds one string in the form "<b>Date of Issue </b>A - B <b>-
                                // Date of Travel </b>C - D", where A to D are the reformatted
                                // dates.
                                String date = "<b>Date of Issue </b>" + sdf1.format(startDateIssue) + " - " + sdf1.format(endDateIssue) + " <b>- Date of Travel </b>";

                                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                Date startDateTravel = sdf2.parse(JSONHelper.getString(obj, "start_date_of_travel"));
                                Date endDateTravel = sdf2.parse(JSONHelper.getString(obj, "end_date_of_travel"));

                                SimpleDateFormat sdf3 = new SimpleDateFormat("dd MMM yyyy");
                                date += sdf3.format(startDateTravel) + " - " + sdf3.format(endDateTravel);
                                bfm.setDateOfIssue(date);
                                bfm.setDestination(JSONHelper.getString(obj, "arrival"));
                                bfm.setImageUrl(JSONHelper.getString(obj, "arrival_img_url"));
                                bfm.setOrigin(JSONHelper.getString(obj, "departure"));
                                bfm.setPrice(JSONHelper.getString(obj, "price"));
                                bfm.setTripType(JSONHelper.getString(obj, "trip_type"));

                                // Each record gets its own image request. When its bitmap arrives
                                // it is set on that model and the adapter is told to redraw.
                                retrieveImage(new RetrieveImageCallback() {
                                    @Override
                                    public void imageDownloaded(Bitmap bitmap) {
                                        bfm.setBitmap(bitmap);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }, "");

                                // Items are collected in parsed and only reach the shown list
                                // through the UI-thread block below.
                                parsed.add(bfm);
                            }
                            if (getActivity() != null) {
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
                        // Runs after both a successful parse and a failed one, so the overlay is
                        // hidden in either case.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivPlane.clearAnimation();
                                    layoutLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                // The fragment's own overlay replaces the queue's progress callback. The setting
                // lives on the shared singleton, and Offer1 sets it to the activity before each of
                // its requests.
                cq.setProgressBarCallback(null);
                cq.addConnection(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When offline no request is queued, and the loading overlay stays up behind this
            // dialog.
            ArchDialogFragment archDialog = new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity");
            archDialog.show(getFragmentManager(), "ArchDialog");
        }
    }

    /**
     * Queues a no-cache GET and hands the decoded bitmap to the callback. An empty body falls back
     * to the app logo drawable, and a -1 return code means the callback is never called.
     */
    private void retrieveImage(final RetrieveImageCallback callback, String fullpath) {
        try {
            // Resources are fetched while the fragment is still attached, because getResources()
            // throws once it is detached and the response may arrive after that.
            final Resources resources = getResources();
            ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
            Hashtable<String, String> headers = new Hashtable<String, String>();
            //MEMBUAT HEADER
            headers.put("Cache-Control", "no-cache");
            //MENENTUKAN HEADER
            ce.setHeaders(headers);
            //MENAMBAHKAN LISTENER UNTUK MENDAPATKAN HASIL DENGAN ERROR CODE;
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(int returnCode, byte[] response) {
                    //PASTIKAN BAHWA RETURNCODE BARIS INI HARUS ADA
                    if (returnCode == -1) {
                        return;
                    }
                    Bitmap bitmap = null;
                    if (response.length == 0) {
                        bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo, BitmapUtils.getOptions());
                    } else {
                        bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, BitmapUtils.getOptions());
                    }
                    callback.imageDownloaded(bitmap);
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
        // Sets the "isFirst" flag to false; Offer1 sets it back to true when it resumes.
        session.createSessionBoolean("isFirst", false);
    }
}
