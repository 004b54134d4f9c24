/*
 * Loads a loyalty member's profile and submits address changes to a member service, using JSON
 * templates from assets whose "#token" placeholder is filled with the session ticket number from
 * GAMobileSettings. Each request builds a JsonCacheManager, gives it a GarudaMilesConnection
 * carrying the raw payload and service URL, sets a listener, and only then calls loadJSONObject,
 * so the listener is in place before any result arrives. Responses are parsed into CustomerProfile
 * or UpdateResult objects and reported through the single shared ProfileListener field. Callers
 * reach the class through getInstance and register a listener with setProfileListener before
 * calling getProfile or updateAddress.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.BusinessAddress;
import com.dranerel.garudaindonesiaairlines.model.CustomerInfo;
import com.dranerel.garudaindonesiaairlines.model.CustomerProfile;
import com.dranerel.garudaindonesiaairlines.model.PrivateAddress;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager
{

	/**
	 * Used for asset reads, the settings lookup and the connection; when the instance comes from
	 * getInstance, this is the context passed on the first call.
	 */
	private Context context;
	private static final String PROFILE_PAYLOAD_PATH = "viewMemberProfile.json";
	private static final String UPDATE_ADDRESS_PAYLOAD_PATH = "updateProfileAddress.json";
	private static final String WS_MEMBER_URL = "ffp-smile-default/1.0.0/MemberService";
	/**
	 * Lazily created shared instance; see getInstance.
	 */
	private static ProfileManager instance;
	/**
	 * Read when each callback fires, not when the request starts, so whichever listener is set at
	 * response time gets the result; every callback checks it for null and otherwise drops the
	 * result.
	 */
	private ProfileListener profileListener;

	public ProfileManager(Context context)
	{
		this.context = context;
	}

	public void getProfile()
	{
		// The cache entry is named after the profile payload file, and caching is left enabled
		// here, unlike in updateAddress.
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context,
				PROFILE_PAYLOAD_PATH);
		jsonCacheManager.setRefreshImmediately(true);

		String catalogJson = CommonUtils.getJsonFromAssets(context,
				"json/viewMemberProfile.json");
		Logger.log("catjson ");

		// The template is sent as text without being parsed, so only the token placeholder changes
		// between calls.
		catalogJson = catalogJson.replace("#token",
				GAMobileSettings.getInstance(context).ticketNumber);

		GarudaMilesConnection conn = new GarudaMilesConnection(context);

		conn.setRawPayload(catalogJson);
		conn
				.setUrl("https://ws.example:8443/"
						+ WS_MEMBER_URL);
		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener()
		{

			// On failure the base behaviour runs and the listener is told through onProfileFailed.
			public void onFailed(String messge)
			{
				super.onFailed(messge);
				if (profileListener != null)
				{
					profileListener.onProfileFailed();
				}
			}

			@Override
			public void onLoaded(JSONObject jsonObject)
			{
				// Success goes straight to parse, which reports both the loaded profile and any
				// JSON failure to the listener.
				parse(jsonObject);
			}
		});
		jsonCacheManager.setConnectionManager(conn);

		jsonCacheManager.loadJSONObject();
	}

	public void updateAddress(CustomerProfile customerProfile)
	{
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context,
				UPDATE_ADDRESS_PAYLOAD_PATH);
		// Caching is switched off so that each address update goes to the service rather than
		// being answered from a stored response.
		jsonCacheManager.setEnableCache(false);

		String catalogJson = CommonUtils.getJsonFromAssets(context,
				"json/updateProfileAddress.json");
		catalogJson = catalogJson.replace("#token",
				GAMobileSettings.getInstance(context).ticketNumber);

		try
		{
			// The template is parsed so the customerProfile node under soapenv:Envelope,
			// soapenv:Body and mem:updateAddress can be edited in place; serialising jsonObj
			// afterwards carries those edits into the payload.
			JSONObject jsonObj = new JSONObject(catalogJson);
			JSONObject addressJson = jsonObj.getJSONObject("soapenv:Envelope")
					.getJSONObject("soapenv:Body").getJSONObject(
							"mem:updateAddress").getJSONObject("customerProfile");
			buildPayloadUpdateAddress(addressJson, customerProfile);
			catalogJson = jsonObj.toString();
		}
		catch (JSONException e)
		{
			// On a JSON error the request still goes out, carrying the token-filled template text
			// as it was read.
			e.printStackTrace();
		}
		Logger.log(catalogJson);
		GarudaMilesConnection conn = new GarudaMilesConnection(context);

		conn.setRawPayload(catalogJson);
		conn
				.setUrl("https://ws.example:8443/"
						+ WS_MEMBER_URL);
		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener()
		{

			public void onFailed(String messge)
			{
				super.onFailed(messge);
				if (profileListener != null)
				{
					// Transport failures report null, while parse-level failures pass on whatever
					// UpdateResult was read.
					profileListener.onAddressFailedUpdated(null);
				}
			}

			@Override
			public void onLoaded(JSONObject jsonObject)
			{
				parseResponseUpdateAddress(jsonObject);
			}
		});
		jsonCacheManager.setConnectionManager(conn);

		jsonCacheManager.loadJSONObject();
	}

	/**
	 * Writes preferredAddress and the private and business address fields into the template's
	 * customerProfile node, each value passed to Payload.createJSON under the "$" key. Both
	 * address nodes must already exist in the template: getJSONObject throws if one is absent, the
	 * exception is printed, and preferredAddress stays written while the later fields are left
	 * untouched.
	 */
	private void buildPayloadUpdateAddress(JSONObject customerProfileJson,
			CustomerProfile customerProfile)
	{
		try
		{
			customerProfileJson.put("preferredAddress", Payload.createJSON("$",
					customerProfile.getPreferredAddress()));

			JSONObject privateAddressJSON = customerProfileJson
					.getJSONObject("privateAddress");
			privateAddressJSON.put("street1", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getStreet1()));
			privateAddressJSON.put("street2", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getStreet2()));
			privateAddressJSON.put("cityName", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getCity()));
			privateAddressJSON.put("provinceName", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getProvinceName()));
			privateAddressJSON.put("country", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getCountry()));
			privateAddressJSON.put("postalCode", Payload.createJSON("$",
					customerProfile.getPrivateAddress().getPostalCode()));
			// The node was edited through the same reference, so putting it back changes nothing
			// but keeps the key in place.
			customerProfileJson.put("privateAddress", privateAddressJSON);

			JSONObject businessAddress = customerProfileJson
					.getJSONObject("businessAddress");
			businessAddress.put("company", Payload.createJSON("$",
					customerProfile.getBusinessAddress().getCompany()));
			businessAddress.put("department", Payload.createJSON("$",
					customerProfile.getBusinessAddress().getDepartment()));
			businessAddress.put("street1", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getStreet1()));
			businessAddress.put("street2", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getStreet2()));
			businessAddress.put("cityName", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getCity()));
			businessAddress.put("provinceName", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getProvinceName()));
			businessAddress.put("country", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getCountry()));
			businessAddress.put("postalCode", Payload.createJSON("$", customerProfile
					.getBusinessAddress().getPostalCode()));
			customerProfileJson.put("businessAddress", businessAddress);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads updateAddressResponse.updateResult into an UpdateResult and calls onAddressUpdated
	 * only when a listener exists and the status is exactly "00", returning early. Every other
	 * case falls through to onAddressFailedUpdated. That includes a status such as "01", which
	 * passes the parsed result, and a missing node that throws, which passes null.
	 */
	public void parseResponseUpdateAddress(JSONObject jsonObject)
	{
		UpdateResult updateResult = null;
		try
		{
			updateResult = JsonUtils.parse(jsonObject.getJSONObject(
					"updateAddressResponse").getJSONObject("updateResult"),
					UpdateResult.class);
			if (profileListener != null)
			{
				if ("00".equals(updateResult.getStatus()))
				{
					profileListener.onAddressUpdated(updateResult);
					return;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (profileListener != null)
		{
			profileListener.onAddressFailedUpdated(updateResult);
		}
	}

	/**
	 * Maps the flat profile fields first and then attaches the three nested objects separately; a
	 * missing nested node throws JSONException, and the listener is then told through onProfileFailed.
	 */
	public void parse(JSONObject jsonObject)
	{
		try
		{
			JSONObject customerJson = jsonObject.getJSONObject(
					"viewMemberProfileResponse").getJSONObject("customerProfile");
			CustomerProfile customerProfile = JsonUtils.parse(customerJson,
					CustomerProfile.class);

			JSONObject privateJson = customerJson.getJSONObject("privateAddress");
			PrivateAddress privateAddress = JsonUtils.parse(privateJson,
					PrivateAddress.class);

			JSONObject businessJson = customerJson.getJSONObject("businessAddress");
			BusinessAddress businessAddress = JsonUtils.parse(businessJson,
					BusinessAddress.class);

			JSONObject customerInfoJson = customerJson.getJSONObject("customerInfo");
			CustomerInfo customerInfo = JsonUtils.parse(customerInfoJson,
					CustomerInfo.class);

			customerProfile.setBusinessAddress(businessAddress);
			customerProfile.setPrivateAddress(privateAddress);
			customerProfile.setCustomerInfo(customerInfo);

			if (profileListener != null)
			{
				profileListener.onProfileLoaded(customerProfile);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			if (profileListener != null)
			{
				profileListener.onProfileFailed();
			}
		}
	}

	public ProfileListener getProfileListener()
	{
		return profileListener;
	}

	public void setProfileListener(ProfileListener profileListener)
	{
		this.profileListener = profileListener;
	}

	/**
	 * Creates the instance on the first call; later calls return that same instance and ignore the
	 * context passed in.
	 */
	public static ProfileManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ProfileManager(context);
		}
		return instance;
	}

	/**
	 * Callbacks for profile loading and address update outcomes; onAddressFailedUpdated may
	 * receive null when no result could be parsed.
	 */
	public static interface ProfileListener
	{

		public void onProfileLoaded(CustomerProfile customerProfile);

		public void onAddressUpdated(UpdateResult updateResult);

		public void onAddressFailedUpdated(UpdateResult updateResult);

		public void onProfileFailed();
	}

	/**
	 * Holds only the status string of an update; parseResponseUpdateAddress treats "00" as
	 * success.
	 */
	public static class UpdateResult
	{
		private String status;

		public String getStatus()
		{
			return status;
		}

		public void setStatus(String status)
		{
			this.status = status;
		}
	}
}
