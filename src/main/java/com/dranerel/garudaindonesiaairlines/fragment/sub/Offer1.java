/*
 * Shows a flight search form with two airport spinners, origin and destination, and opens the fare
 * list fragment for the chosen pair. The airport list comes from a cached JSON array when one
 * exists; otherwise it is fetched through the shared connection queue, written to the cache and
 * bound to the spinners on the UI thread. Each spinner gets its own adapter over an array whose
 * slot 0 is an "ANYWHERE" entry with empty codes, so a spinner position is also an array index.
 * Navigation replaces this fragment inside its container frame and pushes the change onto the back
 * stack under the tag "tabBest".
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.AirportAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class Offer1 extends BaseFragment {

    /**
     * Read by the search click handler. Their adapters are replaced whenever a new airport list is
     * built.
     */
    private Spinner origin;
    private Spinner dest;

    private Cache cache;

    private LinearLayout tabPromo;

    /**
     * airportAdapter belongs to origin and airportAdapter2 to dest. The search handler looks up
     * selections by spinner position in these, so each must be the adapter currently set on its
     * spinner.
     */
    private AirportAdapter airportAdapter;
    private AirportAdapter airportAdapter2;

    /**
     * Created in onCreateView and used in onResume, which the fragment lifecycle always runs after
     * onCreateView.
     */
    private Session session;

    public Offer1() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        /*set tab index agar tersinkron ketika menekan tombol back pada device
        * pastikan paramter 2 sesuai dengan tab layout berdasarkan index position
        * untuk tab Offer berarti bernilai 2*/
        setTabIndex(2);
        session = new Session(getActivity());
        View view = inflater.inflate(R.layout.fragment_best_offer, container, false);
        tabPromo = (LinearLayout) view.findViewById(R.id.layoutPromo);
        // Opens the promo list in place of this fragment; the back stack entry lets the device
        // back button return here.
        tabPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The container passed to onCreateView is cast to FrameLayout, and its id is the
                // target of the replace, so this handler depends on the host layout being a
                // FrameLayout.
                transaction.replace(((FrameLayout) container).getId(), new Promo2Fragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack("tabBest");
                transaction.commit();
            }
        });
        cache = new Cache(getActivity());
        origin = (Spinner) view.findViewById(R.id.s_origin);
        dest = (Spinner) view.findViewById(R.id.s_dest);
        Button btnSearch = (Button) view.findViewById(R.id.buttonSearchFlight);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Position 0 is the ANYWHERE entry, so picking it passes an empty code and the
                    // city name "ANYWHERE" on to the next screen.
                    Airport origin1 = airportAdapter.getItem(origin.getSelectedItemPosition());
                    Airport dest1 = airportAdapter2.getItem(dest.getSelectedItemPosition());

                    Offer2 offer2 = new Offer2(getActivity(), container);
                    // These four keys must match the ones Offer2.onCreateView reads back from its
                    // arguments.
                    Bundle bundle = new Bundle();
                    bundle.putString("originCode", origin1.getCode());
                    bundle.putString("originCity", origin1.getCityName());
                    bundle.putString("destinationCode", dest1.getCode());
                    bundle.putString("destinationCity", dest1.getCityName());
                    offer2.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(((FrameLayout) container).getId(), offer2);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack("tabBest");
                    transaction.commit();
                } catch (Exception e) {
                }
            }
        });

        // Opens the in-app browser activity with a fixed page address and the code value 4 as
        // extras.
        Button boardingPassTrueBtn = (Button) view.findViewById(R.id.boardingPassTrueBtn);
        boardingPassTrueBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 4);
                        bundle.putString("url", "https://www.airline.example/id/en/special-offers/bptv.page?");
                        Intent i = new Intent(getActivity(), InAppBrowserActivity.class);
                        i.putExtras(bundle);
                        getActivity().startActivity(i);
                    }
                }
        );
        // The cached value is the bare airport array that getAirport writes, so it is parsed
        // directly as a JSONArray.
        if (cache.isCacheExists(Cache.MASTER_AIRPORT_CODE)) {
            try {
                JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
                // One extra slot in each array for the placeholder. For example, 3 cached airports
                // give arrays of length 4: index 0 holds ANYWHERE and indexes 1 to 3 hold the
                // airports.
                Airport[] ap = new Airport[airports.length() + 1];
                Airport[] ap2 = new Airport[airports.length() + 1];

                Airport a = new Airport();
                a.setCode("");
                a.setName("");
                a.setCityCode("");
                a.setCityName("ANYWHERE");
                a.setCountryCode("");
                a.setCountryName("");
                ap[0] = a;

                // A second placeholder object is built for ap2, while each real Airport below is
                // one object stored in both arrays.
                a = new Airport();
                a.setCode("");
                a.setName("");
                a.setCityCode("");
                a.setCityName("ANYWHERE");
                a.setCountryCode("");
                a.setCountryName("");
                ap2[0] = a;
                // i walks the JSON array from 0 and j the target array from 1. With 3 airports the
                // pairs are (0,1), (1,2), (2,3), and the loop stops when j becomes 4.
                for (int i = 0, j = 1; j <= airports.length(); i++, j++) {
                    JSONObject o = airports.getJSONObject(i);
                    a = new Airport();
                    a.setCode(o.getString("code"));
                    a.setName(o.getString("name"));
                    a.setCityCode(o.getString("cityCode"));
                    a.setCityName(o.getString("cityName"));
                    a.setCountryCode(o.getString("countryCode"));
                    a.setCountryName(o.getString("countryName"));
                    ap[j] = a;
                    ap2[j] = a;
                }

                // Fresh adapters are built over the new arrays and then set on the spinners, so
                // the handlers always read from the current lists.
                airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ap);
                airportAdapter.notifyDataSetChanged();
                airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, ap2);
                airportAdapter2.notifyDataSetChanged();
                if (origin != null && dest != null) {
                    origin.setAdapter(airportAdapter);
                    dest.setAdapter(airportAdapter2);
                    origin.invalidate();
                    dest.invalidate();
                }

            } catch (Exception e) {
                // Any failure while reading the cache, such as a missing key or bad JSON, falls
                // back to a download that rewrites the cache.
                e.printStackTrace();
                getAirport();
            }
        } else {
            // Empty adapters are bound first, so both spinners and the search handler have an
            // adapter while the download runs. The callback in getAirport later replaces them.
            Airport[] ap = new Airport[0];
            airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ap);
            origin.setAdapter(airportAdapter);
            Airport[] ap2 = new Airport[0];
            airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, ap2);
            dest.setAdapter(airportAdapter2);
            getAirport();
        }

        return view;
    }

    /**
     * Downloads the master airport list, stores it in the cache and rebuilds both spinner
     * adapters. UI changes go through runOnUiThread.
     */
    private void getAirport() {
        try {
            ConnectionEntity ce = new ConnectionEntity("GET", "https://api.example:8443/ags-proxy/1.0.0/MasterAirport");
            ce.setHeaders(CommonCons.getHeader());
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(int returnCode, byte[] response) {
                    // A return code of -1 ends processing, so the spinners keep whatever adapters
                    // they already have.
                    if (returnCode == -1) {
                        return;
                    }

                    String res = new String(response);
                    try {
                        JSONObject data = new JSONObject(res);
                        // A response without this key is ignored. The airports are read from its
                        // "airportsDest" array.
                        if (data.has("Pss_Master_Airports")) {
                            JSONArray airports = data.getJSONObject("Pss_Master_Airports").getJSONArray("airportsDest");
                            final Airport[] ap = new Airport[airports.length() + 1];
                            final Airport[] ap2 = new Airport[airports.length() + 1];

                            Airport a = new Airport();
                            a.setCode("");
                            a.setName("");
                            a.setCityCode("");
                            a.setCityName("ANYWHERE");
                            a.setCountryCode("");
                            a.setCountryName("");
                            ap[0] = a;

                            a = new Airport();
                            a.setCode("");
                            a.setName("");
                            a.setCityCode("");
                            a.setCityName("ANYWHERE");
                            a.setCountryCode("");
                            a.setCountryName("");
                            ap2[0] = a;

                            // Same index mapping as in onCreateView: JSON index i goes to array
                            // slot j = i + 1, after the ANYWHERE placeholder.
                            for (int i = 0, j = 1; j <= airports.length(); i++, j++) {
                                JSONObject o = airports.getJSONObject(i);
                                a = new Airport();
                                a.setCode(o.getString("code"));
                                a.setName(o.getString("name"));
                                a.setCityCode(o.getString("cityCode"));
                                a.setCityName(o.getString("cityName"));
                                a.setCountryCode(o.getString("countryCode"));
                                a.setCountryName(o.getString("countryName"));
                                ap[j] = a;
                                ap2[j] = a;
                            }

                            // Only the inner array is cached, which is the form the cache branch
                            // of onCreateView parses.
                            cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());
                            // getActivity() is null once the fragment is detached. The cache is
                            // still written in that case, but the spinners are not updated.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ap);
                                            airportAdapter.notifyDataSetChanged();
                                            airportAdapter2 = new AirportAdapter(getActivity(), R.layout.item_spinner, ap2);
                                            airportAdapter2.notifyDataSetChanged();
                                            if (origin != null && dest != null) {
                                                origin.setAdapter(airportAdapter);
                                                dest.setAdapter(airportAdapter2);
                                                origin.invalidate();
                                                dest.invalidate();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ConnectionQueue cq = ConnectionQueue.getInstance();
            // The host activity is cast to ContentActivity. With any other host the cast throws,
            // the catch below prints it, and the request is never queued.
            cq.setProgressBarCallback((ContentActivity) getActivity());
            cq.addConnection(ce);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the "isFirst" session flag to true each time this screen resumes; Offer2 sets the
        // same flag to false in its onResume.
        session.createSessionBoolean("isFirst", true);
    }

}
