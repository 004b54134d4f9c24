/*
 * Builds the promo search screen. It fills an origin spinner with airports, and its two buttons
 * open either the best-fare screen or the promo results in the same container. Airport data comes
 * from the local cache under Cache.MASTER_AIRPORT_CODE when that entry exists and parses.
 * Otherwise getAirport requests the list over the network, writes the array back to the cache, and
 * fills the spinner on the UI thread. Both paths build the same array: a placeholder "ANYWHERE"
 * entry at index 0, then each airport in the order received.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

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

public class Promo1Fragment extends BaseFragment{

    private Session session;

    private LinearLayout tabBest;

    /**
     * Created in onCreateView before either load path runs, because the cache read and
     * getAirport's response callback both use it.
     */
    private Cache cache;

    /**
     * Replaced by a new adapter on every load rather than refilled, so the spinner is given the
     * new adapter each time.
     */
    private AirportAdapter airportAdapter;

    private Spinner origin;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.setTabIndex(2);
        session = new Session(getActivity());
        View view = inflater.inflate(R.layout.fragment_promo, container, false);

        tabBest = (LinearLayout) view.findViewById(R.id.layoutBestFare);
        tabBest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The container is cast to FrameLayout, and its id is where Offer1 takes this
                // fragment's place. The back stack entry lets the back key return to this screen.
                transaction.replace(((FrameLayout) container).getId() ,new Offer1());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack("tabPromo");
                transaction.commit();
            }
        });

        // This must run before the cache check below and before any call to getAirport, whose
        // callback writes through this field.
        cache = new Cache(getActivity());

        origin = (Spinner) view.findViewById(R.id.s_origin);
        Button btnSearch = (Button) view.findViewById(R.id.buttonSearchFlight);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(((FrameLayout) container).getId(), new Promo2Fragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack("tabPromo");
                transaction.commit();
            }
        });

        // The cached string is only parsed here. A missing key or malformed JSON both end in the
        // network fetch.
        if(cache.isCacheExists(Cache.MASTER_AIRPORT_CODE)) {
            try{
                JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
                // i indexes ob and is offset by one for the placeholder, while x indexes the JSON
                // array. With 3 cached airports, ob has length 4, and the loop runs i = 1..3 while
                // reading x = 0..2.
                int i = 1;
                int x = 0;

                Airport[] ob = new Airport[airports.length() + 1];

                // first entry stands for any origin
                Airport ap = new Airport();
                ap.setCode("");
                ap.setName("");
                ap.setCityCode("");
                ap.setCityName("ANYWHERE");
                ap.setCountryCode("");
                ap.setCountryName("");

                ob[0] = ap;

                while(i <= airports.length()) {
                    JSONObject a = airports.getJSONObject(x);

                    Airport airport = new Airport();
                    // getString throws when a key is absent, which abandons the whole cached list
                    // and sends control to the catch below.
                    airport.setCode(a.getString("code"));
                    airport.setName(a.getString("name"));
                    airport.setCityCode(a.getString("cityCode"));
                    airport.setCityName(a.getString("cityName"));
                    airport.setCountryCode(a.getString("countryCode"));
                    airport.setCountryName(a.getString("countryName"));

                    ob[i] = airport;
                    i++;
                    x++;
                }

                airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ob);
                airportAdapter.notifyDataSetChanged();
                if(origin != null) {
                    origin.setAdapter(airportAdapter);
                    origin.invalidate();
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading the cache falls back to the network. The spinner keeps
                // no adapter until that response arrives.
                this.getAirport();
            }
        }else{
            this.getAirport();
        }


        return view;
    }

    /**
     * Queues a GET for the master airport list. On a response, it builds the same
     * placeholder-first array as the cache path, stores the raw airport array in the cache, and
     * updates the spinner through runOnUiThread.
     */
    private void getAirport(){
        try {
            ConnectionEntity ce = new ConnectionEntity("GET", "https://api.example:8443/proxy/1.0.0/MasterAirport");
            ce.setHeaders(CommonCons.getHeader());
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(final int returnCode,final byte[] response) {
                    // A returnCode of -1 is dropped with no message, and the spinner stays as it
                    // was.
                    if (returnCode != -1) {
                        String res = new String(response);
                        try {
                            JSONObject json = new JSONObject(res);
                            // Without Pss_Master_Airports nothing is cached or shown. A missing
                            // airportsDest or field throws and is logged by the catch below.
                            if (json.has("Pss_Master_Airports")) {
                                JSONObject airport = json.getJSONObject("Pss_Master_Airports");

                                JSONArray airports = airport.getJSONArray("airportsDest");
                                int i = 1;
                                int x = 0;

                                Airport[] ob = new Airport[airports.length() + 1];

                                // first entry stands for any origin
                                Airport ap = new Airport();
                                ap.setCode("");
                                ap.setName("");
                                ap.setCityCode("");
                                ap.setCityName("ANYWHERE");
                                ap.setCountryCode("");
                                ap.setCountryName("");

                                ob[0] = ap;

                                while(i <= airports.length()) {
                                    JSONObject a = airports.getJSONObject(x);

                                    Airport airport1 = new Airport();
                                    airport1.setCode(a.getString("code"));
                                    airport1.setName(a.getString("name"));
                                    airport1.setCityCode(a.getString("cityCode"));
                                    airport1.setCityName(a.getString("cityName"));
                                    airport1.setCountryCode(a.getString("countryCode"));
                                    airport1.setCountryName(a.getString("countryName"));

                                    ob[i] = airport1;
                                    i++;
                                    x++;
                                }
                                // Only the airportsDest array is cached, which is the shape the
                                // cache path in onCreateView reads back.
                                cache.writeCache(Cache.MASTER_AIRPORT_CODE, airports.toString());

                                // If the fragment has been detached by the time the response
                                // arrives, the list is still cached but no UI update is posted.
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                airportAdapter = new AirportAdapter(getActivity(), R.layout.item_spinner, ob);
                                                airportAdapter.notifyDataSetChanged();
                                                if(origin != null) {
                                                    origin.setAdapter(airportAdapter);
                                                    origin.invalidate();
                                                }
                                            }catch (Exception e) {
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
                }
            });
            ConnectionQueue cq = ConnectionQueue.getInstance();
            // The host activity is cast to ContentActivity for the progress callback. With any
            // other host the cast throws, and the catch logs it before the request is queued.
            cq.setProgressBarCallback((ContentActivity) getActivity());
            cq.addConnection(ce);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Promo2Fragment sets the same key to false in its onResume, so the flag holds true after
        // this screen resumes and false after that one.
        session.createSessionBoolean("isFirst", true);
    }
}
