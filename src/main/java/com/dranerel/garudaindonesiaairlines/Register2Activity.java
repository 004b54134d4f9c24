/*
 * Second step of a multi-screen registration form. It collects email, mobile phone and a private
 * or office address, merges them into the customer profile JSON passed in the intent extras, and
 * forwards everything to Register3Activity. The country, province and city spinners are filled by
 * chained requests on the shared ConnectionQueue: a loaded country list restores or takes a
 * selection, which loads provinces, which in turn loads cities. Saved positions in spinner2 are
 * re-applied once as each list arrives. Navigating up saves the partial form as this activity's
 * result, and a profile returned by the next step replaces the one used when Next is pressed.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.adapter.GASpinnerAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.CityModel;
import com.dranerel.garudaindonesiaairlines.model.CountryModel;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.model.ProvinceModel;
import com.dranerel.garudaindonesiaairlines.validator.EmailValidator;

import id.co.asyst.mobile.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the progress callback on the shared ConnectionQueue before every request, so the
 * queue can show and hide the title-bar indeterminate progress through startProgressBar and
 * stopProgressBar.
 */
public class Register2Activity extends ActionBarActivity implements ProgressBarCallback {
    private Spinner sPhone, sCountry, sProvince, sCity, sAddrType;
    private EditText etEmail, etRepeatEmail, etCountryCode, etNumber,
            etCompanyName, etDepartment, etOfficeAddress, etPostalCode;
    private RelativeLayout layoutCompanyName, layoutDepartment;
    private Button btnNext;
    private ArrayAdapter<PhoneCodeModel> adapter;
    private GASpinnerAdapter countryAdapter, provinceAdapter, cityAdapter;
    private Bundle extras;
    private Connection conn;
    /**
     * Profile JSON returned by the next step through onActivityResult; when non-empty it takes
     * priority over the profile in extras when Next is pressed.
     */
    private String backResult;
    private TypefaceTextView textAddress;
    /**
     * These three lists are the exact instances given to the spinner adapters. Network callbacks
     * clear and refill them in place and then notify the adapter, so the fields must never be
     * reassigned or the adapters would keep showing the old list.
     */
    private List<CountryModel> countryList;
    private List<ProvinceModel> provinceList;
    private List<CityModel> cityList;
    /**
     * Saved spinner positions, one slot per spinner as given by spinnerMap. A slot holds -1 when
     * nothing was chosen, a position greater than 0 to restore, or -2 once that position has been
     * restored. spinner3 holds the next step's positions and is only carried through.
     */
    private ArrayList<Integer> spinner2, spinner3;
    /**
     * Parallel to the phone-code spinner: index 0 is the placeholder and every other index equals
     * the spinner position, so pcms[sPhone.getSelectedItemPosition()] yields the chosen code.
     */
    private PhoneCodeModel[] pcms = null;
    /**
     * Shown in place of the matching spinner while its list is loading, and hidden again when the
     * response has been handled.
     */
    LinearLayout pbProvProgress, pbCountryProgress, pbCityProgress;

    /**
     * Fixed slot index of each spinner inside the five-element spinner2 list. The same index is
     * used where positions are written on up navigation and where they are read back after each
     * list loads, so these numbers must stay in step in both places.
     */
    private static final Map<String, Integer> spinnerMap = new HashMap<>();

    static {
        spinnerMap.put("sAddrType", 0);
        spinnerMap.put("sCity", 1);
        spinnerMap.put("sCountry", 2);
        spinnerMap.put("sPhone", 3);
        spinnerMap.put("sProvince", 4);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this runs
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//important for indeterminate progress
        setProgressBarIndeterminateVisibility(false);//set indeterminate progress invisible
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Register to GarudaMiles");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

        // Used only for its isOnline check before each request is queued.
        conn = new Connection(getApplicationContext());
        sPhone = (Spinner) findViewById(R.id.spinCountryCode);
        sCountry = (Spinner) findViewById(R.id.spin_country);
        sProvince = (Spinner) findViewById(R.id.spin_province);
        sCity = (Spinner) findViewById(R.id.spin_city);
        sAddrType = (Spinner) findViewById(R.id.spin_address_type);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etRepeatEmail = (EditText) findViewById(R.id.etRepeatEmail);
        etCountryCode = (EditText) findViewById(R.id.etCountryCode);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etCompanyName = (EditText) findViewById(R.id.etCompanyName);
        etDepartment = (EditText) findViewById(R.id.etDepartment);
        etOfficeAddress = (EditText) findViewById(R.id.etOfficeAddress);
        etPostalCode = (EditText) findViewById(R.id.etPostalCode);
        btnNext = (Button) findViewById(R.id.btnNext);
        layoutCompanyName = (RelativeLayout) findViewById(R.id.layoutCompanyName);
        layoutDepartment = (RelativeLayout) findViewById(R.id.layoutDepartment);
        textAddress = (TypefaceTextView) findViewById(R.id.textAddress);
        pbCountryProgress = (LinearLayout) findViewById(R.id.countryProgress);
        pbProvProgress = (LinearLayout) findViewById(R.id.provinceProgress);
        pbCityProgress = (LinearLayout) findViewById(R.id.cityProgress);

        // The same Bundle is later updated and forwarded to the next step, so every key passed in
        // here, such as reEmail and spinner2, travels on unless it is overwritten.
        extras = getIntent().getExtras();
        // Without extras the activity closes. The else branch then skips all setup, so no spinner
        // adapters or listeners are installed.
        if (extras == null) {
            finish();
        } else {
            // Read before getCountryCode and before any list response arrives, because both
            // restore their selection from spinner2.
            if (extras.containsKey("spinner2")) {
                spinner2 = extras.getIntegerArrayList("spinner2");
            }
            // Position 0 is the private address and position 1 is the office address. Only the
            // office layout shows the company and department fields, and both layouts reuse
            // etOfficeAddress with a different label and hint.
            sAddrType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch (i) {
                        case 0:
                            layoutCompanyName.setVisibility(View.GONE);
                            layoutDepartment.setVisibility(View.GONE);
                            textAddress.setText("Private Address");
                            etOfficeAddress.setHint("Private Address");
                            break;
                        case 1:
                            layoutCompanyName.setVisibility(View.VISIBLE);
                            layoutDepartment.setVisibility(View.VISIBLE);
                            textAddress.setText("Office Address");
                            etOfficeAddress.setHint("Office Address");
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // The order of the entries in this array must match the positions used above and in
            // the Next handler: 0 for private, 1 for office.
            String[] temp = getResources().getStringArray(R.array.prefered_addr);
            ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.simple_spinner_item, temp);
            adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sAddrType.setAdapter(adapterT);

            countryList = new ArrayList<CountryModel>();
            countryAdapter = new GASpinnerAdapter(getApplicationContext(),
                    R.layout.simple_spinner_item, countryList);
            countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sCountry.setAdapter(countryAdapter);

            provinceList = new ArrayList<ProvinceModel>();
            provinceAdapter = new GASpinnerAdapter(getApplicationContext(),
                    R.layout.simple_spinner_item, provinceList);
            provinceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sProvince.setAdapter(provinceAdapter);

            cityList = new ArrayList<CityModel>();
            cityAdapter = new GASpinnerAdapter(getApplicationContext(),
                    R.layout.simple_spinner_item, cityList);
            cityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sCity.setAdapter(cityAdapter);

            // getCountry only queues a request and fills the country list later, while
            // getCountryCode reads a bundled asset and fills the phone spinner right away.
            getCountry();
            getCountryCode("");

            // Starts the form on the private address layout; the profile checks below may change
            // this selection.
            sAddrType.setSelection(0);

            // Registered after the country request has been queued. Every later country selection,
            // whether restored or picked by the user, reloads provinces for that country's name
            // and requests cities with an empty province name so the old city choices are
            // replaced.
            sCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    getProvinceByCountry(countryList.get(position).getName());
                    getCityByProvince("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // A province selection reloads the city list for that province's name. A restored
            // province therefore chains straight into the city restore.
            sProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    getCityByProvince(provinceList.get(position).getName());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Profile values are stored as objects holding the value under the key "$". This is
            // the same shape that the Next handler writes through Payload.createJSON("$", ...).
            try {
                JSONObject customerProfile = new JSONObject(extras.getString("customerProfile"));
                Logger.log("guardian" + customerProfile.optString("guardian") + "guardian");
                // If there is no guardian, or the guardian value is empty, the address type stays
                // editable. Otherwise the form is locked to position 0. A later privateAddress or
                // businessAddress block below can still change the selection.
                if (!(customerProfile.has("guardian")) || "".equals(customerProfile.getJSONObject("guardian").getString("$"))) {
                    sAddrType.setEnabled(true);
                } else {
                    sAddrType.setSelection(0);
                    sAddrType.setEnabled(false);
                }
                if (customerProfile.has("email")) {
                    etEmail.setText(customerProfile.getJSONObject("email").getString("$"));
                }
                // The retyped email is not part of the profile, so it travels as its own extra and
                // is restored only when it is non-empty.
                if (extras.containsKey("reEmail") &&
                        extras.getString("reEmail") != null &&
                        extras.getString("reEmail").length() > 0) {
                    etRepeatEmail.setText(extras.getString("reEmail"));
                }
                if (customerProfile.has("mobilePhone")) {
                    etNumber.setText(customerProfile.getJSONObject("mobilePhone").getJSONObject("phoneNumber").getString("$"));
                }
                // The private block runs before the business block. If the profile has both, the
                // business block wins: the selection ends on 1, and its street and postal code
                // overwrite the private ones in the shared fields.
                if (customerProfile.has("privateAddress")) {
                    sAddrType.setSelection(0);
                    if (customerProfile.getJSONObject("privateAddress").has("street1")) {
                        etOfficeAddress.setText(customerProfile.getJSONObject("privateAddress").getJSONObject("street1").getString("$"));
                    }
                    if (customerProfile.getJSONObject("privateAddress").has("postalCode")) {
                        etPostalCode.setText(customerProfile.getJSONObject("privateAddress").getJSONObject("postalCode").getString("$"));
                    }
                }
                if (customerProfile.has("businessAddress")) {
                    sAddrType.setSelection(1);
                    if (customerProfile.getJSONObject("businessAddress").has("company")) {
                        etCompanyName.setText(customerProfile.getJSONObject("businessAddress").getJSONObject("company").getString("$"));
                    }
                    if (customerProfile.getJSONObject("businessAddress").has("department")) {
                        etDepartment.setText(customerProfile.getJSONObject("businessAddress").getJSONObject("department").getString("$"));
                    }
                    if (customerProfile.getJSONObject("businessAddress").has("street1")) {
                        etOfficeAddress.setText(customerProfile.getJSONObject("businessAddress").getJSONObject("street1").getString("$"));
                    }
                    if (customerProfile.getJSONObject("businessAddress").has("postalCode")) {
                        etPostalCode.setText(customerProfile.getJSONObject("businessAddress").getJSONObject("postalCode").getString("$"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the phone-code list from a bundled asset array with dial_code and name entries, and
     * puts a "Country Code" placeholder at index 0. For example, an asset with 3 entries gives a
     * pcms array of length 4, and the entry at x=0 lands at i=1.
     */
    private void getCountryCode(final String code) {
        try {
            String content = Assets.readFromAssets(getApplicationContext(), "json/countryCode.json");
            JSONArray array = new JSONArray(content);
            // The extra slot holds the placeholder, which the Next handler's position > 0 check
            // relies on.
            pcms = new PhoneCodeModel[array.length() + 1];
            int selection = 0;
            PhoneCodeModel pc = new PhoneCodeModel();
            pc.setCode("Country Code");
            pc.setName("");
            pcms[0] = pc;
            // i walks pcms from 1 while x walks the asset array from 0, so x is always i - 1.
            for (int i = 1, x = 0; i <= array.length(); i++, x++) {
                JSONObject obj = array.getJSONObject(x);
                PhoneCodeModel pcm = new PhoneCodeModel();
                pcm.setCode(obj.getString("dial_code"));
                pcm.setName(obj.getString("name"));
                pcms[i] = pcm;
                // Selects the last entry whose dial code equals the code argument. With the empty
                // string passed from onCreate, the selection stays at 0 unless an entry has an
                // empty dial code.
                if (obj.getString("dial_code").equals(code)) selection = i;
            }
            adapter = new ArrayAdapter<PhoneCodeModel>(getApplicationContext(), R.layout.simple_spinner_item, pcms);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            sPhone.setAdapter(adapter);
            sPhone.setSelection(selection);
            // A saved phone position replaces the match found above.
            if (spinner2 != null && !spinner2.isEmpty()) {
                sPhone.setSelection(spinner2.get(spinnerMap.get("sPhone")));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the bundled enrollment request and fills countryList from the nested listCountry array
     * of the response. Unlike getCountry, it adds no placeholder row, so list positions follow the
     * response order directly.
     */
    private void getEnrollmentData() {
        if (conn.isOnline()) {
            try {
                String content = Assets.readFromAssets(getApplicationContext(), "json/enrolmentService.json");
                ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/EnrollmentService", content);
                ce.setHeaders(CommonCons.getBadgerJSONHeader());
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(int i, byte[] bytes) {
                        // A code of -1 is treated as a failed request; here it is ignored without
                        // any message.
                        if (i != -1) {
                            try {
                                countryList.clear();
                                String res = new String(bytes);
                                JSONArray listCountry = new JSONObject(res).getJSONObject("getEnrollmentCatalogDataResponse")
                                        .getJSONObject("enrollmentCatalogData")
                                        .getJSONArray("listCountry");
                                for (int i2 = 0; i2 < listCountry.length(); i2++) {
                                    JSONObject obj = listCountry.getJSONObject(i2);
                                    CountryModel cm = new CountryModel();
                                    cm.setIataCode(obj.getString("iataCode"));
                                    cm.setId(obj.getString("id"));
                                    cm.setName(obj.getString("name"));
                                    cm.setPhoneCode(obj.getString("phoneCode"));
                                    countryList.add(cm);
                                }
                                // The adapter refresh is posted to the UI thread because the
                                // response callback may run on another thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        countryAdapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                cq.setProgressBarCallback(this);
                cq.addConnection(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            popUp("This device is not connect to the internet. Please check your internet connectivity");
        }
    }

    /**
     * Posted to the UI thread so that network callbacks can call it from any thread.
     */
    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoadedSpinner(final View progress, final View spinner) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as toast. The dialog is built on the activity
     * itself rather than the application context, because a dialog needs a window to attach to.
     */
    private void popUp(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Register2Activity.this);
                alertDialogBuilder.setTitle("Information");

                // set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setPositiveButton("OK", null);

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Installs the Next handler on every resume, replacing the previous listener. The checks run
     * in a fixed order and stop at the first failure with its own message: email, retyped email,
     * match, format, phone code, number, then company and department for the office type, address,
     * postal code, country, province and city.
     */
    @Override
    public void onResume() {
        super.onResume();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                String reEmail = etRepeatEmail.getText().toString().trim();
                String number = etNumber.getText().toString().trim();
                String companyName = etCompanyName.getText().toString().trim();
                String department = etDepartment.getText().toString().trim();
                String officeAddress = etOfficeAddress.getText().toString().trim();
                String postalCode = etPostalCode.getText().toString().trim();
                if (email.length() > 0) {
                    if (reEmail.length() > 0) {
                        if (email.equals(reEmail)) {
                            if (EmailValidator.isValid(email)) {
                                // Position 0 is the "Country Code" placeholder, so a real code is
                                // required.
                                if (sPhone.getSelectedItemPosition() > 0) {
                                    if (number.length() > 0) {
                                        // Company and department are required only when the office
                                        // address type (position 1) is selected.
                                        if (sAddrType.getSelectedItemPosition() == 1) {
                                            if (companyName.length() <= 0) {
                                                popUp("Fill Company Name");
                                                return;
                                            }
                                            if (department.length() <= 0) {
                                                popUp("Fill Department");
                                                return;
                                            }
                                        }
                                        if (officeAddress.length() > 0) {
                                            if (postalCode.length() > 0) {
                                                try {

                                                    Logger.log(sCountry.getSelectedItem().toString() + " FUAA " + sCountry.getSelectedItemPosition());

                                                    // Position 0 of each list is a placeholder row
                                                    // (Country, Province or City), so only positions
                                                    // greater than 0 count as a choice.
                                                    if (sCountry.getSelectedItemPosition() > 0 && sCountry.getSelectedItem() != null) {
                                                        if (sProvince.getSelectedItemPosition() > 0 && sProvince.getSelectedItem() != null) {
                                                            if (sCity.getSelectedItemPosition() > 0 && sCity.getSelectedItem() != null) {
                                                                JSONObject customerProfile;
                                                                // A profile returned by the next step is used first,
                                                                // so edits made there survive a second pass through
                                                                // this screen. Otherwise the profile from the
                                                                // launching extras is used.
                                                                if (backResult != null && backResult.length() > 0) {
                                                                    customerProfile = new JSONObject(backResult);
                                                                } else {
                                                                    customerProfile = new JSONObject(extras.getString("customerProfile"));
                                                                }
                                                                // The stored preferred address is the visible label
                                                                // of the address type spinner, not its position.
                                                                customerProfile.put("preferredAddress", Payload.createJSON("$", sAddrType.getSelectedItem().toString()));
                                                                customerProfile.put("email", Payload.createJSON("$", email));
                                                                JSONObject mobilePhone = new JSONObject();
                                                                mobilePhone.put("countryCode", Payload.createJSON("$",
                                                                        pcms[sPhone.getSelectedItemPosition()].getCode()));
                                                                mobilePhone.put("phoneNumber", Payload.createJSON("$", number));
                                                                // The regional code is always empty and the type is
                                                                // always CELLPHONE.
                                                                mobilePhone.put("regionalCode", Payload.createJSON("$", ""));
                                                                mobilePhone.put("type", Payload.createJSON("$", "CELLPHONE"));
                                                                customerProfile.put("mobilePhone", mobilePhone);
                                                                // One address object is built for both address
                                                                // types. Only the key it is stored under, and the
                                                                // company and department fields, depend on the
                                                                // selection further down.
                                                                JSONObject businessAddress = new JSONObject();
                                                                businessAddress.put("street1", Payload.createJSON("$", officeAddress));     //sini diisi officeAddress
                                                                businessAddress.put("street2", Payload.createJSON("$", ""));
                                                                businessAddress.put("street3", Payload.createJSON("$", ""));
                                                                businessAddress.put("cityName", Payload.createJSON("$", sCity.getSelectedItem().toString()));     //sini diisi CITY
                                                                businessAddress.put("provinceName", Payload.createJSON("$", sProvince.getSelectedItem().toString()));     //sini diisi PROVINCE
                                                                businessAddress.put("country", Payload.createJSON("$", sCountry.getSelectedItem().toString()));     //sini diisi COUNTRY
                                                                businessAddress.put("postalCode", Payload.createJSON("$", postalCode));     //sini diisi postalCode
                                                                businessAddress.put("regionCode", Payload.createJSON("$", ""));
                                                                // The address phone block is always this fixed
                                                                // template with empty values and type PHONE.
                                                                businessAddress.put("phone",
                                                                        new JSONObject("{\"countryCode\": {\"$\" : \"\"}," +
                                                                                "\"phoneNumber\": {\"$\" : \"\"}," +
                                                                                "\"regionalCode\": {\"$\" : \"\"}," +
                                                                                "\"extension\": {\"$\" : \"\" }," +
                                                                                "\"id\": {\"$\" : \"\"}," +
                                                                                "\"type\": {\"$\" : \"PHONE\"}}"));
                                                                // Position 0 stores the object as privateAddress.
                                                                // Any other position adds company and department and
                                                                // stores it as businessAddress.
                                                                if (sAddrType.getSelectedItemPosition() == 0) {
                                                                    customerProfile.remove("businessAddress");
                                                                    customerProfile.put("privateAddress", businessAddress);
                                                                } else {
                                                                    businessAddress.put("company", Payload.createJSON("$", companyName));
                                                                    businessAddress.put("department", Payload.createJSON("$", department));
                                                                    customerProfile.put("businessAddress", businessAddress);
                                                                }
                                                                // The merged profile overwrites the one in extras,
                                                                // and the whole Bundle, including spinner2 and
                                                                // reEmail, is forwarded to the next step.
                                                                extras.putString("customerProfile", customerProfile.toString());
                                                                // Positions saved by the next step are sent back to
                                                                // it so that it can restore its own spinners.
                                                                if (spinner3 != null && !spinner3.isEmpty()) {
                                                                    extras.putIntegerArrayList("spinner3", spinner3);
                                                                }
                                                                Intent nextForm = new Intent(getApplicationContext(), Register3Activity.class);
                                                                nextForm.putExtras(extras);
                                                                // Request code 1 is the one onActivityResult checks
                                                                // for before taking the returned profile.
                                                                startActivityForResult(nextForm, 1);
                                                            } else {
                                                                popUp("Please select your city");
                                                            }
                                                        } else {
                                                            popUp("Please select your province");
                                                        }
                                                    } else {
                                                        popUp("Please select your country");
                                                    }
                                                } catch (JSONException | NullPointerException e) {
                                                    popUp("Please make sure that all field already filled.");
                                                } catch (Exception e) {
                                                    popUp("Please make sure that all field already filled.");
                                                }
                                            } else {
                                                popUp("Fill Postal Code");
                                            }
                                        } else {
                                            // The empty-address message follows the selected
                                            // address type.
                                            if (sAddrType.getSelectedItemPosition() == 0) {
                                                popUp("Fill your private address");
                                            } else {
                                                popUp("Fill Office Address");
                                            }
                                        }
                                    } else {
                                        popUp("Fill Number");
                                    }
                                } else {
                                    popUp("Select Country Code");
                                }
                            } else {
                                popUp("Your email address is not valid");
                            }
                        } else {
                            popUp("Email and Re-type email mismatch");
                        }
                    } else {
                        popUp("Retype Email");
                    }
                } else {
                    popUp("Fill Email");
                }
            }
        });
    }


    /**
     * Hides the country spinner behind its progress view and queues a request built from the
     * bundled listCountry template. The response fills countryList with a "Country" placeholder at
     * position 0, followed by one entry per listCountry element.
     */
    private void getCountry() {
        pbCountryProgress.setVisibility(View.VISIBLE);
        sCountry.setVisibility(View.INVISIBLE);
        if (conn.isOnline()) {
            try {
                pbCountryProgress.setVisibility(View.VISIBLE);
                sCountry.setVisibility(View.INVISIBLE);
                String content = Assets.readFromAssets(getApplicationContext(), "json/listCountry.json");
                ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/CatalogService", content);
                ce.setHeaders(CommonCons.getBadgerJSONHeader());
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(int i, byte[] bytes) {
                        // A code of -1 shows a toast and puts the spinner back in place of the
                        // progress view.
                        if (i == -1) {
                            toast("Connection Problem");
                            showLoadedSpinner(pbCountryProgress, sCountry);
                        } else {
                            try {
                                // The list is cleared before parsing. If parsing fails partway,
                                // the spinner shows only the rows added before the failure.
                                countryList.clear();
                                String res = new String(bytes);
                                JSONArray listCountry = new JSONObject(res).getJSONObject("listCountryResponse").getJSONArray("listCountry");
                                // The placeholder has only a name. Its position 0 is what the Next
                                // handler rejects as "no country".
                                CountryModel temppm = new CountryModel();
                                temppm.setName("Country");
                                countryList.add(temppm);
                                for (int x = 0; x < listCountry.length(); x++) {
                                    JSONObject obj = listCountry.getJSONObject(x);
                                    CountryModel cm = new CountryModel();
                                    cm.setIataCode(obj.getString("iataCode"));
                                    cm.setId(obj.getString("id"));
                                    cm.setName(obj.getString("name"));
                                    cm.setPhoneCode(obj.getString("phoneCode"));
                                    countryList.add(cm);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after both successful and failed parsing, so the spinner is
                                // always refreshed and shown again once a response has arrived.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        countryAdapter.notifyDataSetChanged();
                                        pbCountryProgress.setVisibility(View.GONE);
                                        sCountry.setVisibility(View.VISIBLE);
                                        // Restores the saved country only when its slot is greater
                                        // than 0, then marks the slot -2. This setSelection fires
                                        // the country listener, which starts the province load.
                                        if (spinner2 != null && !spinner2.isEmpty()) {
                                            int position = spinner2.get(spinnerMap.get("sCountry"));
                                            if (position > 0) {
                                                sCountry.setSelection(spinner2.get(spinnerMap.get("sCountry")));
                                                spinner2.set(spinnerMap.get("sCountry"), -2);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                cq.setProgressBarCallback(this);
                cq.addConnection(ce);
            } catch (Exception e) {
                Logger.log("stat error");
                e.printStackTrace();
            }
        } else {
            popUp("This device is not connect to the internet. Please check your internet connectivity");
            Logger.log("stat offline");
        }
    }

    /**
     * Loads the bundled listProvincesByCountry request, sets its countryName to the given name,
     * and posts it. The response refills provinceList behind a "Province" placeholder.
     */
    private void getProvinceByCountry(final String country) {
        if (conn.isOnline()) {
            try {
                pbProvProgress.setVisibility(View.VISIBLE);
                sProvince.setVisibility(View.INVISIBLE);
                String content = Assets.readFromAssets(getApplicationContext(), "json/listProvinceByCountry.json");
                // getJSONObject returns the nested objects held by req, so the countryName edit is
                // already part of req. The puts that follow write the same objects back under
                // their existing keys.
                JSONObject req = new JSONObject(content);
                JSONObject soapenvEnvelope = req.getJSONObject("soapenv:Envelope");
                JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
                JSONObject catlistProvincesByCountry = soapenvBody.getJSONObject("cat:listProvincesByCountry");
                catlistProvincesByCountry.put("countryName", Payload.createJSON("$", country));
                soapenvBody.put("cat:listProvincesByCountry", catlistProvincesByCountry);
                soapenvEnvelope.put("soapenv:Body", soapenvBody);
                req.put("soapenv:Envelope", soapenvEnvelope);
                ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/CatalogService", req.toString());
                ce.setHeaders(CommonCons.getBadgerJSONHeader());
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(int i, byte[] bytes) {
                        if (i == -1) {
                            toast("Connection Problem");
                            showLoadedSpinner(pbProvProgress, sProvince);
                        } else {
                            try {
                                provinceList.clear();
                                String res = new String(bytes);
                                JSONObject listProvincesByCountryResponse = new JSONObject(res).getJSONObject("listProvincesByCountryResponse");
                                // The response is first read as an array. If that fails with a
                                // JSONException, the field is read again as a single object below.
                                // Either way the list ends up with the placeholder plus the
                                // provinces found.
                                try {
                                    JSONArray listProvincesByCountry = listProvincesByCountryResponse
                                            .getJSONArray("listProvincesByCountry");
                                    ProvinceModel temppm = new ProvinceModel();
                                    temppm.setName("Province");
                                    provinceList.add(temppm);
                                    for (int x = 0; x < listProvincesByCountry.length(); x++) {
                                        JSONObject obj = listProvincesByCountry.getJSONObject(x);
                                        ProvinceModel pm = new ProvinceModel();
                                        pm.setCountryId(obj.getString("countryId"));
                                        pm.setId(obj.getString("id"));
                                        pm.setName(obj.getString("name"));
                                        pm.setStatus(obj.getString("status"));
                                        provinceList.add(pm);
                                    }
                                } catch (JSONException jsonError) {
                                    // a single province comes back as an object instead of an array
                                    JSONObject listProvincesByCountry = listProvincesByCountryResponse
                                            .getJSONObject("listProvincesByCountry");
                                    ProvinceModel temppm = new ProvinceModel();
                                    temppm.setName("Province");
                                    provinceList.add(temppm);

                                    ProvinceModel pm = new ProvinceModel();
                                    pm.setCountryId(listProvincesByCountry.getString("countryId"));
                                    pm.setId(listProvincesByCountry.getString("id"));
                                    pm.setName(listProvincesByCountry.getString("name"));
                                    pm.setStatus(listProvincesByCountry.getString("status"));
                                    provinceList.add(pm);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The UI refresh runs whether parsing succeeded or not, so the
                                // progress view is always replaced by the spinner.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        provinceAdapter.notifyDataSetChanged();
                                        pbProvProgress.setVisibility(View.GONE);
                                        sProvince.setVisibility(View.VISIBLE);
                                        // A saved province is applied only on the first province
                                        // list that arrives, because its slot then becomes -2. For
                                        // example, with a saved position of 3, the first list
                                        // selects row 3; if the user then changes country, the new
                                        // list keeps the placeholder because -2 is not greater
                                        // than 0.
                                        if (spinner2 != null && !spinner2.isEmpty()) {
                                            int position = spinner2.get(spinnerMap.get("sProvince"));
                                            if (position > 0) {
                                                sProvince.setSelection(spinner2.get(spinnerMap.get("sProvince")));
                                                spinner2.set(spinnerMap.get("sProvince"), -2);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                cq.setProgressBarCallback(this);
                cq.addConnection(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            popUp("This device is not connect to the internet. Please check your internet connectivity");
        }
    }

    /**
     * Same flow as getProvinceByCountry for cities: the bundled listCitiesByProvince template gets
     * the province name, and the response refills cityList behind a "City" placeholder.
     */
    private void getCityByProvince(final String province) {
        if (conn.isOnline()) {
            try {
                pbCityProgress.setVisibility(View.VISIBLE);
                sCity.setVisibility(View.INVISIBLE);
                String content = Assets.readFromAssets(getApplicationContext(), "json/listCityByProvince.json");
                JSONObject req = new JSONObject(content);
                JSONObject soapenvEnvelope = req.getJSONObject("soapenv:Envelope");
                JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
                JSONObject catlistCitiesByProvince = soapenvBody.getJSONObject("cat:listCitiesByProvince");
                // On a country change this name is the empty string, which makes the city list
                // reload before any province has been chosen.
                catlistCitiesByProvince.put("provinceName", Payload.createJSON("$", province));
                soapenvBody.put("cat:listCitiesByProvince", catlistCitiesByProvince);
                soapenvEnvelope.put("soapenv:Body", soapenvBody);
                req.put("soapenv:Envelope", soapenvEnvelope);
                ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/CatalogService", req.toString());
                ce.setHeaders(CommonCons.getBadgerJSONHeader());
                ce.setCallback(new ConnectionQueueCallback() {
                    @Override
                    public void processResponse(int i, byte[] bytes) {
                        if (i == -1) {
                            toast("Connection Problem");
                            showLoadedSpinner(pbCityProgress, sCity);
                        } else {
                            try {
                                cityList.clear();
                                String res = new String(bytes);
                                JSONObject listCitiesByProvinceResponse = new JSONObject(res).getJSONObject("listCitiesByProvinceResponse");
                                // The response is read as an array first, with a fallback to a
                                // single object when that read throws a JSONException.
                                try {
                                    JSONArray listCitiesByProvince = listCitiesByProvinceResponse
                                            .getJSONArray("listCitiesByProvince");
                                    CityModel temppm = new CityModel();
                                    temppm.setName("City");
                                    cityList.add(temppm);
                                    for (int x = 0; x < listCitiesByProvince.length(); x++) {
                                        JSONObject obj = listCitiesByProvince.getJSONObject(x);
                                        CityModel cm = new CityModel();
                                        cm.setProvinceId(obj.getString("provinceId"));
                                        cm.setId(obj.getString("id"));
                                        cm.setName(obj.getString("name"));
                                        cm.setStatus(obj.getString("status"));
                                        cityList.add(cm);
                                    }
                                } catch (JSONException jsonError) {
                                    // a single city comes back as an object instead of an array
                                    JSONObject listCitiesByProvince = listCitiesByProvinceResponse
                                            .getJSONObject("listCitiesByProvince");
                                    CityModel temppm = new CityModel();
                                    temppm.setName("City");
                                    cityList.add(temppm);

                                    CityModel cm = new CityModel();
                                    cm.setProvinceId(listCitiesByProvince.getString("provinceId"));
                                    cm.setId(listCitiesByProvince.getString("id"));
                                    cm.setName(listCitiesByProvince.getString("name"));
                                    cm.setStatus(listCitiesByProvince.getString("status"));
                                    cityList.add(cm);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cityAdapter.notifyDataSetChanged();
                                        pbCityProgress.setVisibility(View.GONE);
                                        sCity.setVisibility(View.VISIBLE);
                                        // Restores the saved city once, from the first list for a
                                        // real province (the empty-province list that a country
                                        // change asks for is skipped), then marks the slot -2 so
                                        // later city reloads keep their placeholder.
                                        if (spinner2 != null && !spinner2.isEmpty()) {
                                            int position = spinner2.get(spinnerMap.get("sCity"));
                                            if (position > 0 && province.length() > 0) {
                                                sCity.setSelection(spinner2.get(spinnerMap.get("sCity")));
                                                spinner2.set(spinnerMap.get("sCity"), -2);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                ConnectionQueue cq = ConnectionQueue.getInstance();
                cq.setProgressBarCallback(this);
                cq.addConnection(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            popUp("This device is not connect to the internet. Please check your internet connectivity");
        }
    }

    /**
     * On up navigation, saves whatever is currently in the form, even if incomplete, into a
     * profile built from the extras. Empty fields are stored as empty strings. The result also
     * carries fresh spinner positions so the form can be rebuilt if this screen is opened again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                String email = etEmail.getText().toString().trim();
                String reEmail = etRepeatEmail.getText().toString().trim();
                String number = etNumber.getText().toString().trim();
                String companyName = etCompanyName.getText().toString().trim();
                String department = etDepartment.getText().toString().trim();
                String officeAddress = etOfficeAddress.getText().toString().trim();
                String postalCode = etPostalCode.getText().toString().trim();
                try {
                    JSONObject customerProfile = new JSONObject(extras.getString("customerProfile"));

                    // Every up navigation starts from five -1 slots. A slot is overwritten only
                    // when its spinner is past its first position.
                    spinner2 = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        spinner2.add(-1);
                    }
                    // Because only positions greater than 0 are recorded, the address type slot
                    // stays -1 for the private address, and onCreate never reads this slot back.
                    if (sAddrType.getSelectedItemPosition() > 0) {
                        spinner2.set(spinnerMap.get("sAddrType"), sAddrType.getSelectedItemPosition());
                        customerProfile.put("preferredAddress", Payload.createJSON("$", sAddrType.getSelectedItem().toString()));
                    }
                    email = (email.length() == 0) ? "" : email;
                    customerProfile.put("email", Payload.createJSON("$", email));
                    JSONObject mobilePhone = new JSONObject();
                    String temp;
                    // Without a chosen phone code, an empty country code is stored instead of the
                    // placeholder text.
                    if (sPhone.getSelectedItemPosition() > 0) {
                        spinner2.set(spinnerMap.get("sPhone"), sPhone.getSelectedItemPosition());
                        temp = pcms[sPhone.getSelectedItemPosition()].getCode();
                    } else
                        temp = "";
                    mobilePhone.put("countryCode", Payload.createJSON("$", temp));
                    number = (number.length() == 0) ? "" : number;
                    mobilePhone.put("phoneNumber", Payload.createJSON("$", number));
                    mobilePhone.put("regionalCode", Payload.createJSON("$", ""));
                    mobilePhone.put("type", Payload.createJSON("$", "CELLPHONE"));
                    customerProfile.put("mobilePhone", mobilePhone);
                    JSONObject businessAddress = new JSONObject();
                    officeAddress = (officeAddress.length() == 0) ? "" : officeAddress;
                    businessAddress.put("street1", Payload.createJSON("$", officeAddress));     //sini diisi officeAddress
                    businessAddress.put("street2", Payload.createJSON("$", ""));
                    businessAddress.put("street3", Payload.createJSON("$", ""));
                    if (sCity.getSelectedItemPosition() > 0) {
                        spinner2.set(spinnerMap.get("sCity"), sCity.getSelectedItemPosition());
                        temp = sCity.getSelectedItem().toString();
                    } else
                        temp = "";
                    businessAddress.put("cityName", Payload.createJSON("$", temp));     //sini diisi CITY
                    if (sProvince.getSelectedItemPosition() > 0) {
                        spinner2.set(spinnerMap.get("sProvince"), sProvince.getSelectedItemPosition());
                        temp = sProvince.getSelectedItem().toString();
                    } else
                        temp = "";

                    businessAddress.put("provinceName", Payload.createJSON("$", temp));     //sini diisi PROVINCE

                    if (sCountry.getSelectedItemPosition() > 0) {
                        spinner2.set(spinnerMap.get("sCountry"), sCountry.getSelectedItemPosition());
                        temp = sCountry.getSelectedItem().toString();
                    } else
                        temp = "";

                    businessAddress.put("country", Payload.createJSON("$", temp));     //sini diisi COUNTRY
                    postalCode = (postalCode.length() == 0) ? "" : postalCode;
                    businessAddress.put("postalCode", Payload.createJSON("$", postalCode));     //sini diisi postalCode
                    businessAddress.put("regionCode", Payload.createJSON("$", ""));
                    businessAddress.put("phone",
                            new JSONObject("{\"countryCode\": {\"$\" : \"\"}," +
                                    "\"phoneNumber\": {\"$\" : \"\"}," +
                                    "\"regionalCode\": {\"$\" : \"\"}," +
                                    "\"extension\": {\"$\" : \"\" }," +
                                    "\"id\": {\"$\" : \"\"}," +
                                    "\"type\": {\"$\" : \"PHONE\"}}"));
                    // As in the Next handler, position 0 stores the address as privateAddress, and
                    // any other position stores it as businessAddress with company and department
                    // added.
                    if (sAddrType.getSelectedItemPosition() == 0) {
                        customerProfile.remove("businessAddress");
                        customerProfile.put("privateAddress", businessAddress);
                    } else {
                        companyName = (companyName.length() == 0) ? "" : companyName;
                        businessAddress.put("company", Payload.createJSON("$", companyName));
                        department = (department.length() == 0) ? "" : department;
                        businessAddress.put("department", Payload.createJSON("$", department));
                        customerProfile.put("businessAddress", businessAddress);
                    }
                    extras.putString("customerProfile", customerProfile.toString());
                    for (Integer d : spinner2)
                        Logger.log("SPINNER on result " + d);
                    // This intent is never started. It only carries the profile, positions and
                    // retyped email back as result data through setResult.
                    Intent i = new Intent(this, Register1Activity.class);
                    Logger.log("Activity2 " + spinner2.size() + customerProfile.toString());
                    i.putExtra("customerProfile", customerProfile.toString());
                    i.putExtra("spinner2", spinner2);
                    // The retyped email is added only when it is non-empty, matching the non-empty
                    // check in onCreate.
                    if (reEmail.length() > 0)
                        i.putExtra("reEmail", reEmail);
                    if (spinner3 != null && !spinner3.isEmpty()) {
                        i.putExtra("spinner3", spinner3);
                    }
                    // Result code 1 is set before finish so the caller receives the saved form.
                    setResult(1, i);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Other menu items fall through to the default handling; for home this runs after finish
        // has already been called.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Posted to the UI thread so the queue can call it from whichever thread runs the request.
     */
    @Override
    public void startProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(true);//show progress
            }
        });
    }

    @Override
    public void stopProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);//hide progress
            }
        });
    }

    /**
     * Only results for request code 1 that carry data are taken. The returned profile and spinner3
     * replace the current values, and either may be null if its extra is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            backResult = data.getStringExtra("customerProfile");
            spinner3 = data.getIntegerArrayListExtra("spinner3");
            try {
                // This parse only logs a malformed profile. backResult keeps the string either
                // way, and it is parsed again when Next is pressed.
                new JSONObject(backResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
