/*
 * Stores text and image data as files in the app's data directory, keyed by integer codes. Each
 * text code maps to the same fixed file name in isCacheExists, clearCache, getCache and
 * writeCache, so all four operate on one file per code. writeImageCache and getImageCache use
 * separate .png names and accept only four of the codes. Apart from the Context nothing is held in
 * memory, and every call goes straight to the file system. A code that matches no case leaves each
 * method's default result in place.
 */
package com.dranerel.garudaindonesiaairlines.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import me.architania.archlib.utils.FileUtils;

public class Cache {
	
	/**
	 * These are the file names for text entries, each appended to getCachePath. Each code needs
	 * its own name, because two codes sharing a name would read and overwrite the same file.
	 */
	private static final String FAQ_CACHE = "faq";
	private static final String TRAVEL_INSURANCE_CACHE = "travel_insurance";
	private static final String BAGGAGE_INFO_CACHE = "baggage_info";
	private static final String MASTER_AIRPORT_CACHE = "master_airport";
	private static final String CALL_CENTER_CACHE = "call_center";
	private static final String NON_AIR_CACHE = "non_air";
	private static final String PROFILE_CACHE= "profile";
	private static final String MESSAGE_SUBJECT_CACHE = "message_subject";
	private static final String MY_FLIGHT_CACHE = "my_flight";
	private static final String AIRPORT_CACHE = "airport";
	private static final String BANNER_CACHE = "banner";
	private static final String SPESIAL_ASSISTANCE_CACHE = "special_assistance";
	private static final String MASTER_AIRPORTS_CACHE = "master_airports";
	private static final String MASTER_AIRPORT_ARR_DEP_CACHE = "master_airport_arr_dep";
	private static final String CUSTOMER_INFO_CACHE = "customer_info";
	
	
	public static final String BANNER_DIR_CACHE = "banner_dir";
	
	/**
	 * Image file names differ from the text names by their .png suffix, so a text entry and an
	 * image entry for the same code sit side by side in the same directory.
	 */
	private static final String FAQ_IMG_CACHE = "faq.png";
	private static final String TRAVEL_INSURANCE_IMG_CACHE = "travel_insurance.png";
	private static final String SPECIAL_ASISTANCE_IMG_CACHE = "special_assistance.png";
	private static final String BAGGAGE_INFO_IMG_CACHE = "baggage_info.png";
	
	
	/**
	 * Every method takes one of these codes. The values are not in declaration order (12 sits
	 * between 4 and 5), but each is distinct, which the switch statements need because duplicate
	 * case labels do not compile.
	 */
	public static final int FAQ_CODE = 1;
	public static final int TRAVEL_INSURANCE_CODE = 2;
	public static final int BAGGAGE_INFO_CODE = 3;
	public static final int MASTER_AIRPORT_CODE = 4;
	public static final int SPECIAL_ASSISTANCE_CODE = 12;
	public static final int CALL_CENTER_CODE = 5;
	public static final int NON_AIR_CODE = 6;
	public static final int PROFILE_CODE = 7;
	public static final int MESSAGE_SUBJECT_CODE = 8;
	public static final int MY_FLIGHT_CODE = 9;
	public static final int AIRPORT_CODE = 10;
	public static final int BANNER_CODE = 11;
	public static final int MASTER_AIRPORTS_CODE = 13;
	public static final int MASTER_AIRPORT_ARR_DEP_CODE = 14;
	public static final int CUSTOMER_INFO_CODE = 15;
	
	
	/**
	 * The Context is used only to look up the application data directory, and it is held for the
	 * life of this object.
	 */
	private Context context;
	
	public Cache(Context context){
		this.context = context;
	}
	
	/**
	 * The path is rebuilt on each call from the application's dataDir plus a separator. For
	 * example, a dataDir D gives "D/", and the FAQ text file becomes "D/faq".
	 */
	public String getCachePath(){
		return context.getApplicationInfo().dataDir+File.separator;
	}
	
	/**
	 * Reports whether the text file for a code exists, and returns false for any code outside the
	 * fifteen listed. It checks only the text file and never the .png written by writeImageCache.
	 */
	public boolean isCacheExists(int code){
		boolean response = false;
		File file = null;
		
		switch (code) {
		case FAQ_CODE:
			file = new File(getCachePath()+FAQ_CACHE);
			response = file.exists();
			break;
			
		case TRAVEL_INSURANCE_CODE:
			file = new File(getCachePath()+TRAVEL_INSURANCE_CACHE);
			response = file.exists();
			break;

		case BAGGAGE_INFO_CODE:
			file = new File(getCachePath()+BAGGAGE_INFO_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORT_CODE:
			file = new File(getCachePath()+MASTER_AIRPORT_CACHE);
			response = file.exists();
			break;
			
		case CALL_CENTER_CODE:
			file = new File(getCachePath()+CALL_CENTER_CACHE);
			response = file.exists();
			break;
			
		case NON_AIR_CODE:
			file = new File(getCachePath()+NON_AIR_CACHE);
			response = file.exists();
			break;
			
		case PROFILE_CODE:
			file = new File(getCachePath()+PROFILE_CACHE);
			response = file.exists();
			break;
			
		case MESSAGE_SUBJECT_CODE:
			file = new File(getCachePath()+MESSAGE_SUBJECT_CACHE);
			response = file.exists();
			break;
			
		case MY_FLIGHT_CODE:
			file = new File(getCachePath()+MY_FLIGHT_CACHE);
			response = file.exists();
			break;
			
		case AIRPORT_CODE:
			file = new File(getCachePath()+AIRPORT_CACHE);
			response = file.exists();
			break;
			
		case BANNER_CODE:
			file = new File(getCachePath()+BANNER_CACHE);
			response = file.exists();
			break;
			
		// Code 12 maps to the file name held in SPESIAL_ASSISTANCE_CACHE, "special_assistance",
		// whose image counterpart is "special_assistance.png".
		case SPECIAL_ASSISTANCE_CODE:
			file = new File(getCachePath()+SPESIAL_ASSISTANCE_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORTS_CODE:
			file = new File(getCachePath()+MASTER_AIRPORTS_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORT_ARR_DEP_CODE:
			file = new File(getCachePath()+MASTER_AIRPORT_ARR_DEP_CACHE);
			response = file.exists();
			break;
			
		case CUSTOMER_INFO_CODE:
			file = new File(getCachePath()+CUSTOMER_INFO_CACHE);
			response = file.exists();
			break;
		}
		
		return response;
	}
	
	/**
	 * Deletes the text file for a code if it exists. The result says whether the file existed
	 * before the call, not whether the deletion worked, because the return value of File.delete is
	 * not used. An unknown code leaves file null and returns false.
	 */
	public boolean clearCache(int code){
		boolean response = false;
		File file = null;
		
		switch (code) {
		case FAQ_CODE:
			file = new File(getCachePath()+FAQ_CACHE);
			response = file.exists();
			break;
			
		case TRAVEL_INSURANCE_CODE:
			file = new File(getCachePath()+TRAVEL_INSURANCE_CACHE);
			response = file.exists();
			break;

		case BAGGAGE_INFO_CODE:
			file = new File(getCachePath()+BAGGAGE_INFO_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORT_CODE:
			file = new File(getCachePath()+MASTER_AIRPORT_CACHE);
			response = file.exists();
			break;
			
		case CALL_CENTER_CODE:
			file = new File(getCachePath()+CALL_CENTER_CACHE);
			response = file.exists();
			break;
			
		case NON_AIR_CODE:
			file = new File(getCachePath()+NON_AIR_CACHE);
			response = file.exists();
			break;
			
		case PROFILE_CODE:
			file = new File(getCachePath()+PROFILE_CACHE);
			response = file.exists();
			break;
			
		case MESSAGE_SUBJECT_CODE:
			file = new File(getCachePath()+MESSAGE_SUBJECT_CACHE);
			response = file.exists();
			break;
			
		case MY_FLIGHT_CODE:
			file = new File(getCachePath()+MY_FLIGHT_CACHE);
			response = file.exists();
			break;
			
		case AIRPORT_CODE:
			file = new File(getCachePath()+AIRPORT_CACHE);
			response = file.exists();
			break;
			
		case BANNER_CODE:
			file = new File(getCachePath()+BANNER_CACHE);
			response = file.exists();
			break;
			
		case SPECIAL_ASSISTANCE_CODE:
			file = new File(getCachePath()+SPESIAL_ASSISTANCE_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORTS_CODE:
			file = new File(getCachePath()+MASTER_AIRPORTS_CACHE);
			response = file.exists();
			break;
			
		case MASTER_AIRPORT_ARR_DEP_CODE:
			file = new File(getCachePath()+MASTER_AIRPORT_ARR_DEP_CACHE);
			response = file.exists();
			break;
			
		case CUSTOMER_INFO_CODE:
			file = new File(getCachePath()+CUSTOMER_INFO_CACHE);
			response = file.exists();
			break;
		}
		
		// The null check covers a code that matched no case, and the exists check skips deleting a
		// file that is not there.
		if(file!=null && response){
			file.delete();
		}
		
		return response;
	}
	
	/**
	 * Reads the whole text file for a code through FileUtils.readFileToString, and I/O failures
	 * reach the caller as IOException. An unknown code never touches the disk.
	 */
	public String getCache(int code) throws IOException{
		// This value is returned unchanged when no case matches, so an unknown code yields an
		// empty string rather than an exception.
		String response = "";
		
		switch (code) {
		case FAQ_CODE:
			response = FileUtils.readFileToString(getCachePath()+FAQ_CACHE);
			break;
			
		case TRAVEL_INSURANCE_CODE:
			response = FileUtils.readFileToString(getCachePath()+TRAVEL_INSURANCE_CACHE);
			break;
			
		case BAGGAGE_INFO_CODE:
			response = FileUtils.readFileToString(getCachePath()+BAGGAGE_INFO_CACHE);
			break;
			
		case MASTER_AIRPORT_CODE:
			response = FileUtils.readFileToString(getCachePath()+MASTER_AIRPORT_CACHE);
			break;
			
		case CALL_CENTER_CODE:
			response = FileUtils.readFileToString(getCachePath()+CALL_CENTER_CACHE);
			break;
			
		case NON_AIR_CODE:
			response = FileUtils.readFileToString(getCachePath()+NON_AIR_CACHE);
			break;
			
		case PROFILE_CODE:
			response = FileUtils.readFileToString(getCachePath()+PROFILE_CACHE);
			break;
			
		case MESSAGE_SUBJECT_CODE:
			response = FileUtils.readFileToString(getCachePath()+MESSAGE_SUBJECT_CACHE);
			break;
			
		case MY_FLIGHT_CODE:
			response = FileUtils.readFileToString(getCachePath()+MY_FLIGHT_CACHE);
			break;
			
		case AIRPORT_CODE:
			response = FileUtils.readFileToString(getCachePath()+AIRPORT_CACHE);
			break;
			
		case BANNER_CODE:
			response = FileUtils.readFileToString(getCachePath()+BANNER_CACHE);
			break;
			
		case SPECIAL_ASSISTANCE_CODE:
			response = FileUtils.readFileToString(getCachePath()+SPESIAL_ASSISTANCE_CACHE);
			break;
			
		case MASTER_AIRPORTS_CODE:
			response = FileUtils.readFileToString(getCachePath()+MASTER_AIRPORTS_CACHE);
			break;
			
		case MASTER_AIRPORT_ARR_DEP_CODE:
			response = FileUtils.readFileToString(getCachePath()+MASTER_AIRPORT_ARR_DEP_CACHE);
			break;
			
		case CUSTOMER_INFO_CODE:
			response = FileUtils.readFileToString(getCachePath()+CUSTOMER_INFO_CACHE);
			break;
		}
		
		return response;
	}
	
	/**
	 * Writes content to the text file for a code through FileUtils, using the same names as
	 * getCache, so a later getCache with the same code reads it back. An unknown code writes
	 * nothing and throws nothing.
	 */
	public void writeCache(int code, String content) throws IOException{
		
		switch (code) {
		case FAQ_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+FAQ_CACHE);
			break;
			
		case TRAVEL_INSURANCE_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+TRAVEL_INSURANCE_CACHE);
			break;
			
		case BAGGAGE_INFO_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+BAGGAGE_INFO_CACHE);
			break;
			
		case MASTER_AIRPORT_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+MASTER_AIRPORT_CACHE);
			break;
			
		case CALL_CENTER_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+CALL_CENTER_CACHE);
			break;
			
		case NON_AIR_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+NON_AIR_CACHE);
			break;
			
		case PROFILE_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+PROFILE_CACHE);
			break;
			
		case MESSAGE_SUBJECT_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+MESSAGE_SUBJECT_CACHE);
			break;
			
		case MY_FLIGHT_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+MY_FLIGHT_CACHE);
			break;
			
		case AIRPORT_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+AIRPORT_CACHE);
			break;
			
		case BANNER_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+BANNER_CACHE);
			break;
			
		case SPECIAL_ASSISTANCE_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+SPESIAL_ASSISTANCE_CACHE);
			break;
			
		case MASTER_AIRPORTS_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+MASTER_AIRPORTS_CACHE);
			break;
			
		case MASTER_AIRPORT_ARR_DEP_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+MASTER_AIRPORT_ARR_DEP_CACHE);
			break;
			
		case CUSTOMER_INFO_CODE:
			FileUtils.writeStringToFile(content, getCachePath()+CUSTOMER_INFO_CACHE);
			break;
		}
	}
	
	/**
	 * Saves a bitmap as the .png file for FAQ, travel insurance, special assistance or baggage
	 * info. Every other code is silently ignored, including codes that are valid for text entries.
	 */
	public void writeImageCache(int code, Bitmap bitmap) throws IOException{
		
		switch (code) {
		case FAQ_CODE:
			FileUtils.writeBitmapToFile(bitmap, getCachePath()+FAQ_IMG_CACHE);
			break;
			
		case TRAVEL_INSURANCE_CODE:
			FileUtils.writeBitmapToFile(bitmap, getCachePath()+TRAVEL_INSURANCE_IMG_CACHE);
			break;
			
		case SPECIAL_ASSISTANCE_CODE:
			FileUtils.writeBitmapToFile(bitmap, getCachePath()+SPECIAL_ASISTANCE_IMG_CACHE);
			break;
			
		case BAGGAGE_INFO_CODE:
			FileUtils.writeBitmapToFile(bitmap, getCachePath()+BAGGAGE_INFO_IMG_CACHE);
			break;
		}
	}
	
	/**
	 * Loads the .png for one of the same four codes through FileUtils.getBitmap. Any other code
	 * returns null without reading the disk, so callers must handle a null result.
	 */
	public Bitmap getImageCache(int code){
		Bitmap bitmap = null;
		
		switch (code) {
		case FAQ_CODE:
			bitmap = FileUtils.getBitmap(getCachePath()+FAQ_IMG_CACHE);
			break;
			
		case TRAVEL_INSURANCE_CODE:
			bitmap = FileUtils.getBitmap(getCachePath()+TRAVEL_INSURANCE_IMG_CACHE);
			break;
			
		case SPECIAL_ASSISTANCE_CODE:
			bitmap = FileUtils.getBitmap(getCachePath()+SPECIAL_ASISTANCE_IMG_CACHE);
			break;
			
		case BAGGAGE_INFO_CODE:
			bitmap = FileUtils.getBitmap(getCachePath()+BAGGAGE_INFO_IMG_CACHE);
			break;
		}
		
		return bitmap;
	}
}
