/*
 * Supplies dial codes, countries, provinces and cities. Dial codes are read synchronously from a
 * bundled asset. The other three are requested from the catalogue service using one asset template
 * whose "#method" placeholder names the operation, each through its own JsonCacheManager. The
 * reply string is parsed into models by the matching parse method, which passes the list to the
 * single shared listener. Because that listener is one field on a possibly shared instance, it
 * must be set before a reply arrives, and the callback used tells the three results apart.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.model.CityModel;
import com.dranerel.garudaindonesiaairlines.model.CountryModel;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.model.ProvinceModel;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogManager {
    /**
     * Asset template shared by all three service requests; its "#method" placeholder is replaced
     * with the operation name.
     */
    private static final String JSON_REQUEST = "json/catalogService.json";
    /**
     * Service path appended to the host in each request URL.
     */
    private static final String WS_CATALOG_URL = "ffp-smile-default/1.0.0/CatalogService";
    private Context context;
    private CatalogManagerListener catalogManagerListener;
    private static CatalogManager instance;

    public CatalogManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the bundled dial-code array and returns one PhoneCodeModel per entry, in file order;
     * on a JSON error it returns the entries parsed so far, possibly none.
     */
    public List<PhoneCodeModel> getPhoneCountryCode() {
        String content = Assets.readFromAssets(context, "json/countryCode.json");
        List<PhoneCodeModel> pcms = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(content);
            int x = 0;
            // i only counts from 1 to length while x supplies the index, so a three-entry array
            // reads indexes 0, 1 and 2.
            for (int i = 1; i <= array.length(); i++) {
                JSONObject obj = array.getJSONObject(x);
                PhoneCodeModel pcm = new PhoneCodeModel();
                pcm.setCode(obj.getString("dial_code"));
                pcm.setName(obj.getString("name"));
                pcms.add(pcm);
                x++;
            }
            return pcms;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pcms;
    }

    /**
     * Unlike the province and city requests, this one does not call setEnableCache(false), and it
     * uses the fixed name "listCountry.json".
     */
    public void getListCountry() {
        JsonCacheManager jsonCacheManager = new JsonCacheManager(context, "listCountry.json");
        String catalogJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
        catalogJson = catalogJson.replace("#method", "listCountry");

        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setRawPayload(catalogJson);
        conn.setUrl("https://api.example:8443/" + WS_CATALOG_URL);

        jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
            @Override
            public void onLoaded(String json) {
                parseCountry(json);
            }
        });
        jsonCacheManager.setConnectionManager(conn);

        jsonCacheManager.loadJSONString();
    }

    public void parseCountry(String json) {
        List<CountryModel> list = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // listCountry may be an array or a single object; optJSONArray returns null for the
            // object form, which is then mapped and returned as a one-element list.
            JSONArray jsonArr = jsonObj.getJSONObject("listCountryResponse").optJSONArray("listCountry");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Each element is turned into a CountryModel by JsonUtils.jsonToClassMapping;
                    // a mapping failure ends the loop with the earlier countries kept.
                    CountryModel country = (CountryModel) JsonUtils.jsonToClassMapping(jsonArr.getJSONObject(i), CountryModel.class);
                    list.add(country);
                }
            } else {
                JSONObject countryObj = jsonObj.getJSONObject("listCountryResponse").optJSONObject("listCountry");
                CountryModel country = (CountryModel) JsonUtils.jsonToClassMapping(countryObj, CountryModel.class);
                list.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The listener is called even after a parse or mapping error, with whatever was collected.
        if (catalogManagerListener != null)
            catalogManagerListener.onCountryLoaded(list);
    }

    public void getProvincesByCountry(String countryName) {
        JsonCacheManager jsonCacheManager = new JsonCacheManager(context, "listProvincesByCountry.json");
        // With caching off, each call fetches anew, since the cache name is fixed and does not
        // vary with countryName.
        jsonCacheManager.setEnableCache(false);
        String catalogJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
        catalogJson = catalogJson.replace("#method", "listProvincesByCountryId");
        JSONObject json;
        try {
            json = new JSONObject(catalogJson);
            JSONObject jsonCountry = new JSONObject();
            // The name is wrapped as {"$": name} and set as countryId inside the template's
            // cat:listProvincesByCountryId element, e.g. "Indonesia" becomes
            // "countryId":{"$":"Indonesia"}.
            jsonCountry.put("$", countryName);
            json.getJSONObject("soapenv:Envelope").
                    getJSONObject("soapenv:Body").getJSONObject("cat:listProvincesByCountryId")
                    .put("countryId", jsonCountry);
            catalogJson = json.toString();
        } catch (JSONException e) {
            // If the template lacks that path, the error is printed and the template is sent with
            // only "#method" replaced.
            e.printStackTrace();
        }
        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setRawPayload(catalogJson);
        conn.setUrl("https://api.example:8443/" + WS_CATALOG_URL);

        jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
            @Override
            public void onLoaded(String json) {
                parseProvice(json);
            }
        });
        jsonCacheManager.setConnectionManager(conn);

        // The reply string reaches parseProvice through the listener, not as a return value.
        jsonCacheManager.loadJSONString();
    }

    public void parseProvice(String json) {
        List<ProvinceModel> list = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Same shape handling as parseCountry: either an array of provinces or a single
            // province object.
            JSONArray jsonArr = jsonObj.getJSONObject("listProvincesByCountryIdResponse").optJSONArray("listProvincesByCountryId");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    ProvinceModel province = (ProvinceModel) JsonUtils.jsonToClassMapping(jsonArr.getJSONObject(i), ProvinceModel.class);
                    list.add(province);
                }
            } else {
                JSONObject provinceObj = jsonObj.getJSONObject("listProvincesByCountryIdResponse").optJSONObject("listProvincesByCountryId");
                ProvinceModel province = (ProvinceModel) JsonUtils.jsonToClassMapping(provinceObj, ProvinceModel.class);
                list.add(province);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Delivered through onProvinceLoaded even when parsing stopped early.
        if (catalogManagerListener != null)
            catalogManagerListener.onProvinceLoaded(list);

    }

    public void getCitiesByProvince(String provinceName) {
        JsonCacheManager jsonCacheManager = new JsonCacheManager(context, "listCitiesByProvince.json");
        // As with provinces, caching is off, and the province name is inserted as provinceId in
        // {"$": name} form.
        jsonCacheManager.setEnableCache(false);
        String catalogJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
        catalogJson = catalogJson.replace("#method", "listCitiesByProvinceId");
        JSONObject json;
        try {
            json = new JSONObject(catalogJson);
            JSONObject jsonProvince = new JSONObject();
            jsonProvince.put("$", provinceName);
            json.getJSONObject("soapenv:Envelope").
                    getJSONObject("soapenv:Body").getJSONObject("cat:listCitiesByProvinceId")
                    .put("provinceId", jsonProvince);
            catalogJson = json.toString();
            Logger.log(catalogJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setRawPayload(catalogJson);
        conn.setUrl("https://api.example:8443/" + WS_CATALOG_URL);

        jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
            @Override
            public void onLoaded(String json) {
                parseCities(json);
            }
        });
        jsonCacheManager.setConnectionManager(conn);

        jsonCacheManager.loadJSONString();
    }

    public void parseCities(String json) {
        List<CityModel> list = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Logs the whole reply, indented by two spaces, before parsing.
            Logger.log("nanana " + jsonObj.toString(2));
            // Handles the array and single-object forms of listCitiesByProvinceId as parseCountry
            // does.
            JSONArray jsonArr = jsonObj.getJSONObject("listCitiesByProvinceIdResponse").optJSONArray("listCitiesByProvinceId");
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    CityModel city = (CityModel) JsonUtils.jsonToClassMapping(jsonArr.getJSONObject(i), CityModel.class);
                    list.add(city);
                }
            } else {
                JSONObject cityObj = jsonObj.getJSONObject("listCitiesByProvinceIdResponse").optJSONObject("listCitiesByProvinceId");
                CityModel city = (CityModel) JsonUtils.jsonToClassMapping(cityObj, CityModel.class);
                list.add(city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The list reaches onCitiesLoaded even when it is empty or partial.
        if (catalogManagerListener != null)
            catalogManagerListener.onCitiesLoaded(list);
    }

    /**
     * Keeps the first caller's context; the public constructor still allows separate instances.
     */
    public static CatalogManager getInstance(Context context) {
        if (instance == null)
            instance = new CatalogManager(context);
        return instance;
    }

    public CatalogManagerListener getCatalogManagerListener() {
        return catalogManagerListener;
    }

    public void setCatalogManagerListener(CatalogManagerListener catalogManagerListener) {
        this.catalogManagerListener = catalogManagerListener;
    }

    /**
     * One listener receives all three results, so which method is called tells countries,
     * provinces and cities apart.
     */
    public interface CatalogManagerListener {
        public void onCountryLoaded(List<CountryModel> countryModels);

        public void onProvinceLoaded(List<ProvinceModel> provinceModels);

        public void onCitiesLoaded(List<CityModel> cityModels);
    }
}
