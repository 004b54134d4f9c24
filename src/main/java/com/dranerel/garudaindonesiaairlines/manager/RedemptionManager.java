/*
 * Sends non-air award redemption requests in two steps, a calculation and the redemption itself,
 * and reports outcomes through one shared RedemptionListener. Both calculate and redemption load
 * the same asset template and fill its "#method" and "#token" placeholders. buildPayload then
 * writes the member's contact details into the method's body node, and the payload is posted
 * through an uncached JsonCacheManager and a GarudaMilesConnection. Each response is read as a
 * string by the matching parser, which checks for a fault, then the status code and any result
 * messages. Results are mapped into CertificateResult and MessageResult, and transport or parse
 * failures become one generic warning message.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.DateUtil;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedemptionManager
{

	private Context context;
	/**
	 * Lazily created shared instance returned by getInstance; later calls ignore their context.
	 */
	private static RedemptionManager instance;
	/**
	 * Read when a callback runs, so results go to whichever listener is set at that moment; with
	 * none set, results are dropped.
	 */
	private RedemptionListener redemptionListener;

	private static final String JSON_NAME = "redemptionNonAirGeneralService.json";
	/**
	 * The asset path is the template name under the json folder; the same name, prefixed with the
	 * award code, names the cache entry.
	 */
	private static final String JSON_REQUEST = "json/" + JSON_NAME;
	private static final String WS_REDEMPTION_URL = "ffp-smile-default/1.0.0/RedemptionService";

	public RedemptionManager(Context context)
	{
		this.context = context;
	}

	public void calculate(final String awardCode, String country, String city,
			String mobileNumberCode, String mobileNumber, String email,
			boolean updateEmailAndPhone, String address)
	{
		// Example: awardCode "A1" gives the entry name "A1-redemptionNonAirGeneralService.json",
		// one per award, although caching is disabled on the next line.
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context, awardCode
				+ "-" + JSON_NAME);
		jsonCacheManager.setEnableCache(false);

		String stringJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
		// The body lookup below names red:calculateRedemptionNonAirGeneral, matching this method
		// value; redemption uses redemptionNonAirGeneral for both.
		stringJson = stringJson.replace("#method",
				"calculateRedemptionNonAirGeneral");
		stringJson = stringJson.replace("#token",
				GAMobileSettings.getInstance(context).ticketNumber);

		try
		{
			JSONObject json = new JSONObject(stringJson);
			JSONObject redJson = json.getJSONObject("soapenv:Envelope").getJSONObject(
					"soapenv:Body").getJSONObject(
					"red:calculateRedemptionNonAirGeneral");

			// The flag goes out as the text "true" or "false", because buildPayload takes every
			// field as a string.
			String updateEmailAndPhoneStr = "true";
			if (!updateEmailAndPhone)
			{
				updateEmailAndPhoneStr = "false";
			}
			buildPayload(redJson, awardCode, country, city, mobileNumberCode,
					mobileNumber, email, updateEmailAndPhoneStr, address);
			stringJson = json.toString().toString();
			Logger.log(stringJson);
		}
		catch (JSONException e)
		{
			// If the template or the body node fails to parse, the token-filled template is sent
			// without the member's fields.
			e.printStackTrace();
		}

		GarudaMilesConnection conn = new GarudaMilesConnection(context);

		conn.setRawPayload(stringJson);
		conn
				.setUrl("https://ws.example:8443/"
						+ WS_REDEMPTION_URL);
		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener()
		{

			@Override
			public void onLoaded(String json)
			{
				// Gets the raw response text; the parser decides between success, fault and
				// messages.
				parseCalculateResponse(awardCode, json);
			}

			@Override
			public void onFailed(String messge)
			{
				// Any transport failure becomes one MessageResult holding the generic warning
				// text, so the listener gets a one-element array here.
				MessageResult message = new MessageResult(
						context.getString(R.string.warning_something_wrong));
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { message });
			}
		});
		jsonCacheManager.setConnectionManager(conn);

		jsonCacheManager.loadJSONString();
	}

	/**
	 * Same flow as calculate but with the method redemptionNonAirGeneral, and the response goes to
	 * parseRedemptionResponse, which reports onRedemptionSuccess.
	 */
	public void redemption(final String awardCode, String country, String city,
			String mobileNumberCode, String mobileNumber, String email,
			boolean updateEmailAndPhone, String address)
	{
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context, awardCode
				+ "-" + JSON_NAME);
		jsonCacheManager.setEnableCache(false);

		String stringJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
		stringJson = stringJson.replace("#method", "redemptionNonAirGeneral");
		stringJson = stringJson.replace("#token",
				GAMobileSettings.getInstance(context).ticketNumber);

		try
		{
			JSONObject json = new JSONObject(stringJson);
			JSONObject redJson = json.getJSONObject("soapenv:Envelope").getJSONObject(
					"soapenv:Body").getJSONObject("red:redemptionNonAirGeneral");
			String updateEmailAndPhoneStr = "true";
			if (!updateEmailAndPhone)
			{
				updateEmailAndPhoneStr = "false";
			}
			buildPayload(redJson, awardCode, country, city, mobileNumberCode,
					mobileNumber, email, updateEmailAndPhoneStr, address);
			stringJson = json.toString().toString();
			Logger.log(stringJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		GarudaMilesConnection conn = new GarudaMilesConnection(context);

		conn.setRawPayload(stringJson);
		conn
				.setUrl("https://ws.example:8443/"
						+ WS_REDEMPTION_URL);
		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener()
		{

			@Override
			public void onLoaded(String json)
			{
				parseRedemptionResponse(awardCode, json);
			}

			@Override
			public void onFailed(String messge)
			{
				MessageResult message = new MessageResult(
						context.getString(R.string.warning_something_wrong));
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { message });
			}
		});
		jsonCacheManager.setConnectionManager(conn);

		jsonCacheManager.loadJSONString();
	}

	/**
	 * Writes the eight request fields into the given body node, each value passed to
	 * Payload.createJSON under the "$" key, and returns the same node it was given. A put that
	 * throws is printed and stops the puts after it.
	 */
	public JSONObject buildPayload(JSONObject json, String awardCode,
			String country, String city, String mobileNumberCode,
			String mobileNumber, String email, String updateEmailAndPhone,
			String address)
	{

		JSONObject jsonAwardCode = Payload.createJSON("$", awardCode);
		JSONObject jsonCountry = Payload.createJSON("$", country);
		JSONObject jsonCity = Payload.createJSON("$", city);
		JSONObject jsonMobileNumberCode = Payload.createJSON("$", mobileNumberCode);
		JSONObject jsonMobileNumber = Payload.createJSON("$", mobileNumber);
		JSONObject jsonEmail = Payload.createJSON("$", email);
		JSONObject jsonUpdateEmailAndPhone = Payload.createJSON("$",
				updateEmailAndPhone);
		JSONObject jsonAddress = Payload.createJSON("$", address);

		try
		{
			json.put("awardCode", jsonAwardCode);
			json.put("country", jsonCountry);
			json.put("city", jsonCity);
			json.put("mobileNumberCode", jsonMobileNumberCode);
			json.put("mobileNumber", jsonMobileNumber);
			json.put("email", jsonEmail);
			json.put("updateEmailAndPhone", jsonUpdateEmailAndPhone);
			json.put("address", jsonAddress);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Parses a calculation response. A non-null faultcode with a listener set gives the generic
	 * warning. Otherwise only an explicit "00" status maps certificateResult and lastIssuedDate
	 * and calls onCalculateSuccess. The resultMessages check runs on its own afterwards, so a "00"
	 * response that carries messages triggers both onCalculateSuccess and onRedemptionFailed.
	 */
	private void parseCalculateResponse(String awardCode, String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);

			if (!jsonObj.isNull("faultcode") && redemptionListener != null)
			{
				MessageResult message = new MessageResult(
						context.getString(R.string.warning_something_wrong));
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { message });
			}
			else
			{

				JSONObject redemptionNonAirDetail = jsonObj
						.getJSONObject("calculateRedemptionNonAirGeneralResponse")
						.getJSONObject("redemptionNonAirDetail");
				// A missing status reads as "99", so it is never taken as success.
				String statusCode = redemptionNonAirDetail.optString("status", "99");
				if (statusCode != null)
				{
					if (statusCode.toString().equals("00"))
					{
						if (redemptionListener != null)
						{

							CertificateResult result = (CertificateResult) JsonUtils
									.jsonToClassMapping(redemptionNonAirDetail
											.optJSONObject("certificateResult"),
											CertificateResult.class);
							DateUtil lastIssuedDate = (DateUtil) JsonUtils
									.jsonToClassMapping(redemptionNonAirDetail
											.optJSONObject("lastIssuedDate"),
											DateUtil.class);
							// lastIssuedDate sits beside certificateResult in the response, so it
							// is mapped separately and attached here.
							result.setLastIssuedDate(lastIssuedDate);
							if (redemptionListener != null)
								redemptionListener.onCalculateSuccess(awardCode, result);
						}
					}
				}
				if (!redemptionNonAirDetail.isNull("resultMessages"))
				{
					if (redemptionListener != null)
					{
						if (redemptionListener != null)
							redemptionListener.onRedemptionFailed(awardCode,
								generateMessageResult(redemptionNonAirDetail));
					}
				}
			}

		}
		catch (JSONException e)
		{
			// Missing response nodes or malformed text end here and are reported as the generic
			// warning.
			e.printStackTrace();
			if (redemptionListener != null)
			{
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { new MessageResult(
								context.getString(R.string.warning_something_wrong)) });
			}
		}
		catch (ClassNotFoundException e)
		{
			// Mapping errors from jsonToClassMapping are only printed; the listener is not told.
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses a redemption response the same way as parseCalculateResponse, reading under
	 * redemptionNonAirGeneralResponse; on status "00" it reports onRedemptionSuccess, and result
	 * messages are still reported afterwards whatever the status.
	 */
	private void parseRedemptionResponse(String awardCode, String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);

			if (!jsonObj.isNull("faultcode") && redemptionListener != null)
			{
				MessageResult message = new MessageResult(
						context.getString(R.string.warning_something_wrong));
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { message });
			}
			else
			{

				JSONObject redemptionNonAirDetail = jsonObj.getJSONObject(
						"redemptionNonAirGeneralResponse").getJSONObject(
						"redemptionNonAirDetail");
				String statusCode = redemptionNonAirDetail.optString("status", "99");
				if (statusCode != null)
				{
					if (statusCode.toString().equals("00"))
					{
						if (redemptionListener != null)
						{

							CertificateResult result = (CertificateResult) JsonUtils
									.jsonToClassMapping(redemptionNonAirDetail
											.optJSONObject("certificateResult"),
											CertificateResult.class);
							// A missing currentMileage is passed on as an empty string.
							result.setCurrentMileage(redemptionNonAirDetail
									.optString("currentMileage"));
							DateUtil lastIssuedDate = (DateUtil) JsonUtils
									.jsonToClassMapping(redemptionNonAirDetail
											.optJSONObject("lastIssuedDate"),
											DateUtil.class);
							result.setLastIssuedDate(lastIssuedDate);
							if (redemptionListener != null)
								redemptionListener.onRedemptionSuccess(awardCode, result);
						}
					}
				}
				if (!redemptionNonAirDetail.isNull("resultMessages"))
				{
					if (redemptionListener != null)
					{
						if (redemptionListener != null)
							redemptionListener.onRedemptionFailed(awardCode,
								generateMessageResult(redemptionNonAirDetail));
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			if (redemptionListener != null)
			{
				if (redemptionListener != null)
					redemptionListener.onRedemptionFailed(awardCode,
						new MessageResult[] { new MessageResult(
								context.getString(R.string.warning_something_wrong)) });
			}
		}
		catch (ClassNotFoundException e)
		{
			// As in the calculate parser, mapping errors here reach no listener.
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Accepts resultMessages as either an array or a single object. Example: an array of two
	 * message objects gives a two-element result in array order, one object gives a one-element
	 * array, and any other value, such as a string, gives an empty array.
	 */
	private MessageResult[] generateMessageResult(JSONObject redemptionNonAirDetail)
			throws JSONException, ClassNotFoundException, InstantiationException,
			IllegalAccessException
	{
		MessageResult[] messages = new MessageResult[0];

		JSONArray messageResultArr = redemptionNonAirDetail
				.optJSONArray("resultMessages");
		JSONObject messageResultObj = redemptionNonAirDetail
				.optJSONObject("resultMessages");

		if (messageResultArr != null)
		{
			messages = new MessageResult[messageResultArr.length()];

			for (int i = 0; i < messageResultArr.length(); i++)
			{

				JSONObject msg = messageResultArr.getJSONObject(i);

				messages[i] = (MessageResult) JsonUtils.jsonToClassMapping(msg,
						MessageResult.class);
			}
		}
		else if (messageResultObj != null)
		{
			messages = new MessageResult[] { (MessageResult) JsonUtils
					.jsonToClassMapping(messageResultObj, MessageResult.class) };
		}
		return messages;
	}

	public static RedemptionManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RedemptionManager(context);
		}
		return instance;
	}

	public RedemptionListener getRedemptionListener()
	{
		return redemptionListener;
	}

	public void setRedemptionListener(RedemptionListener redemptionListener)
	{
		this.redemptionListener = redemptionListener;
	}

	/**
	 * Each callback carries the award code of the request it answers; onRedemptionFailed serves
	 * failures from both calculation and redemption.
	 */
	public static interface RedemptionListener
	{
		public void onCalculateSuccess(String awardCode, CertificateResult result);

		public void onRedemptionSuccess(String awardCode, CertificateResult result);

		public void onRedemptionFailed(String awardCode, MessageResult[] messages);
	}

	/**
	 * The no-argument constructor serves mapping from response messages; the description-only
	 * constructor builds the local generic warnings, and toString shows just the description.
	 */
	public static class MessageResult
	{

		private String resultName;
		private String resultStatus;
		private String description;

		public MessageResult()
		{
		}

		public MessageResult(String description)
		{
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public String getResultName()
		{
			return resultName;
		}

		public void setResultName(String resultName)
		{
			this.resultName = resultName;
		}

		public String getResultStatus()
		{
			return resultStatus;
		}

		public void setResultStatus(String resultStatus)
		{
			this.resultStatus = resultStatus;
		}

		@Override
		public String toString()
		{
			return description;
		}
	}

	/**
	 * Mapped from certificateResult; lastIssuedDate, and for redemptions currentMileage, are set
	 * afterwards from sibling fields of the response. toString returns certificateId.
	 */
	public static class CertificateResult
	{

		private DateUtil lastIssuedDate;
		private String certificateId;
		private String currentMileage;
		private String price;
		private DateUtil issuedDate;
		private String id;
		private String status;

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public String getStatus()
		{
			return status;
		}

		public void setStatus(String status)
		{
			this.status = status;
		}

		@Override
		public String toString()
		{
			return certificateId;
		}

		public DateUtil getLastIssuedDate()
		{
			return lastIssuedDate;
		}

		public void setLastIssuedDate(DateUtil lastIssuedDate)
		{
			this.lastIssuedDate = lastIssuedDate;
		}

		public String getCertificateId()
		{
			return certificateId;
		}

		public void setCertificateId(String certificateId)
		{
			this.certificateId = certificateId;
		}

		public String getCurrentMileage()
		{
			return currentMileage;
		}

		public void setCurrentMileage(String currentMileage)
		{
			this.currentMileage = currentMileage;
		}

		public String getPrice()
		{
			return price;
		}

		public void setPrice(String price)
		{
			this.price = price;
		}

		public DateUtil getIssuedDate()
		{
			return issuedDate;
		}

		public void setIssuedDate(DateUtil issuedDate)
		{
			this.issuedDate = issuedDate;
		}
	}
}
