/*
 * Fetches the non-air award catalogue for one award type. It posts a JSON payload, built from an
 * asset template, to the catalogue service through the JsonCacheManager superclass, which caches
 * under "Award.json". When the superclass delivers the reply text, parseAward turns it into
 * NonAirAwardModel items and hands the list to the registered listener. The listener must be set
 * before the reply arrives, or the list is built and dropped.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.model.NonAirAwardModel;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AwardManager extends JsonCacheManager {

    private static AwardManager instance;
    private AwardManagerListener awardManagerListener;

    private String awardJson;

    public AwardManager(Context context, String awardType) {
        super(context, "Award.json");
        setRefreshImmediately(true);
        awardJson = CommonUtils.getJsonFromAssets(context, "json/listAirportNonAward.json");
        // String.replace substitutes every "#awardType" occurrence in the template.
        awardJson = awardJson.replace("#awardType", awardType);
        Logger.log(awardJson);
        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setRawPayload(awardJson);
        conn.setUrl("https://api.example:8443/ffp-smile-default/1.0.0/CatalogService");

        setJsonCacheManagerListener(new JsonCacheManagerListener() {
            @Override
            public void onLoaded(String json) {
                parseAward(json);
            }
        });

        setConnectionManager(conn);
    }

    /**
     * The first call's context and awardType are kept; later calls return that instance and ignore
     * their arguments, so a different award type needs a new AwardManager.
     */
    public static AwardManager getInstance(Context context, String awardType) {
        if (instance == null)
            instance = new AwardManager(context, awardType);
        return instance;
    }

    public void parseAward(String json) {
        Logger.log(json);
        List<NonAirAwardModel> list = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject listNonAirAwardResponse = jsonObj.getJSONObject("listNonAirAwardResponse");
            // The service may return listNonAirAward as one object or as an array. optJSONObject
            // is null for an array, so the single-object case is tested first, and if neither form
            // matches the list stays empty.
            if (listNonAirAwardResponse.optJSONObject("listNonAirAward") != null) {
                JSONObject listNonAirAward = listNonAirAwardResponse.getJSONObject("listNonAirAward");
                NonAirAwardModel naam = new NonAirAwardModel();
                naam.setAwardCode(listNonAirAward.getString("awardCode"));
                naam.setCity(listNonAirAward.getString("city"));
                naam.setShortName(listNonAirAward.getString("shortName"));
                naam.setCountry(listNonAirAward.getString("country"));
                naam.setPrice(listNonAirAward.getString("price"));
                list.add(naam);
            } else if(listNonAirAwardResponse.optJSONArray("listNonAirAward") != null) {
                JSONArray jsonArr = listNonAirAwardResponse.getJSONArray("listNonAirAward");
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject listNonAirAward = jsonArr.getJSONObject(i);
                    NonAirAwardModel naam = new NonAirAwardModel();
                    naam.setAwardCode(listNonAirAward.getString("awardCode"));
                    naam.setCity(listNonAirAward.getString("city"));
                    naam.setShortName(listNonAirAward.getString("shortName"));
                    naam.setCountry(listNonAirAward.getString("country"));
                    naam.setPrice(listNonAirAward.getString("price"));
                    list.add(naam);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener receives the list even after a parse error, so it may be empty or hold only
        // the entries read before a missing field threw.
        if (awardManagerListener != null)
            awardManagerListener.onAwardLoaded(list);

    }

    public AwardManagerListener getAwardManagerListener() {
        return awardManagerListener;
    }

    public void setAwardManagerListener(AwardManagerListener awardManagerListener) {
        this.awardManagerListener = awardManagerListener;
    }

    public interface AwardManagerListener {
        public void onAwardLoaded(List<NonAirAwardModel> awardModels);
    }
}
