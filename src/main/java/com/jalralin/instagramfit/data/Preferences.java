/*
 * Stores the app's settings as static accessors over two private SharedPreferences files,
 * "instasfit" and "cloudsetting". Each getter reads one key from the main file and supplies a
 * default when the key is absent. Each setter writes that key back with commit, which blocks the
 * calling thread until the write finishes. The recent-emoji list is the one exception: it is
 * flattened into a single '#'-joined string and saved with apply. The class holds no state of its
 * own, so the files are the only thing its callers share.
 */
package com.jalralin.instagramfit.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Preferences {

	/**
	 * Opens the private "instasfit" file that every getter and setter below goes through. On a
	 * NullPointerException it prints the trace and repeats the same lookup once, so a second
	 * failure reaches the caller.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		SharedPreferences preferences = null;
		try{
			preferences = context.getSharedPreferences("instasfit", Context.MODE_PRIVATE);
		} catch (NullPointerException e){
			e.printStackTrace();
			preferences = context.getSharedPreferences("instasfit", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * Follows the same pattern for a separate "cloudsetting" file, so keys written there never mix
	 * with those in the main file.
	 */
	public static SharedPreferences getSharedPreferencesForCloudSetting(
			Context context) {
		SharedPreferences preferences = null;
		try {
			preferences = context.getSharedPreferences("cloudsetting", Context.MODE_PRIVATE);
		} catch (NullPointerException e) {
			e.printStackTrace();
			preferences = context.getSharedPreferences("cloudsetting", Context.MODE_PRIVATE);
		}
		return preferences;
	}
	
	/**
	 * Returns 0 until a count has been stored.
	 */
	public static int getSharedCount(Context context){
		return getSharedPreferences(context).getInt("SharedCount", 0);
	}
	
	
	/**
	 * commit writes to disk on the calling thread before returning, as do the setters that follow;
	 * only setRecentEmojiArray uses apply instead.
	 */
	public static void setSharedCount(Context context,int shared_count){
		getSharedPreferences(context).edit().putInt("SharedCount", shared_count).commit();
	}
	
	
	public static boolean isRated(Context context){
		return getSharedPreferences(context).getBoolean("isRated",false);
	}
	
	public static void setIsRated(Context context,boolean isRated){
		getSharedPreferences(context).edit().putBoolean("isRated",isRated).commit();
	}
	
	public static boolean isHideVideo(Context context){
		return getSharedPreferences(context).getBoolean("hideVideo",false);
	}
	
	public static void setIsHideVideo(Context context,boolean isHideVideo){
		getSharedPreferences(context).edit().putBoolean("hideVideo",isHideVideo).commit();
	}
	
	
	/**
	 * Returns -1 until a result is stored, so callers can tell when no result has been stored yet.
	 */
	public static int getVideoTestResult(Context context){
		return getSharedPreferences(context).getInt("videoTestResult",-1);
	}
	
	public static void setVideoTestResult(Context context,int result){
		getSharedPreferences(context).edit().putInt("videoTestResult", result).commit();
	}
	
	public static int getVideoTestAppVersion(Context context){
		// Returns 0 until a version has been stored.
		return getSharedPreferences(context).getInt("testAppVersion",0);
	}
	
	public static void setVideoTestAppVersion(Context context,int version){
		getSharedPreferences(context).edit().putInt("testAppVersion", version).commit();
	}	
	
	public static String getUUID(Context context){
		// Returns the empty string until an id has been stored.
		return getSharedPreferences(context).getString("uuid", "");
	}
	
	public static void setUUID(Context context,String uuid){
		getSharedPreferences(context).edit().putString("uuid", uuid).commit();
	}
	

	public static int getNewUserVersion(Context context){
		// Returns -1 until a version code has been stored.
		return getSharedPreferences(context).getInt("NewUserVersion", -1);
	}
	
	public static void setNewUserVersion(Context context,int appversionCode){
		getSharedPreferences(context).edit().putInt("NewUserVersion", appversionCode).commit();
	}	
	
	public static boolean isDebugMode(Context context) {
		return getSharedPreferences(context).getBoolean("debugMode",false);
	}
	
	public static void setDebugMode(Context context,boolean isDebugMode) {
		getSharedPreferences(context).edit().putBoolean("debugMode", isDebugMode).commit();
	}
	
	
	public static boolean isLogCollection(Context context) {
		return getSharedPreferences(context).getBoolean("logCollection",false);
	}
	
	public static void setLogCollection(Context context,boolean flag) {
		getSharedPreferences(context).edit().putBoolean("logCollection", flag).commit();
	}
	
	
	public static boolean isVideoTooLongDialogShown(Context context){
		return getSharedPreferences(context).getBoolean("isVideoTooLongDialogShown",false);
	}
	
	public static void setVideoTooLongDialogShown(Context context,boolean isShown){
		getSharedPreferences(context).edit().putBoolean("isVideoTooLongDialogShown", isShown).commit();
	}
	
	
	/**
	 * Returns the stored index, or 0 if none has been saved.
	 */
	public static int getLanguage(Context context){
		return getSharedPreferences(context).getInt("language",0);
	}
	
	public static void setLanguage(Context context,int languageIndex){
		 getSharedPreferences(context).edit().putInt("language", languageIndex).commit();
	}
	
	public static int getVideoCodec(Context context){
		// Returns -1 until a codec value has been stored.
		return getSharedPreferences(context).getInt("video_codec",-1);
	}
	
	public static void setVideoCodec(Context context,int codec){
		getSharedPreferences(context).edit().putInt("video_codec", codec).commit();
	}
	
	
	public static int getCustomVideoSize(Context context){
		return getSharedPreferences(context).getInt("customVideoSize", 0);
	}
	
	public static void setCustomVideoSize(Context context,int customVideoSize){
		getSharedPreferences(context).edit().putInt("customVideoSize", customVideoSize).commit();
	}
	
	
	public static String getGPUModel(Context context){
		return getSharedPreferences(context).getString("gpuModel","");
	}
	
	public static void setGPUModel(Context context,String gpuModel){
		getSharedPreferences(context).edit().putString("gpuModel", gpuModel).commit();
	}
	
	public static int getImageBgBlurLevel(Context context){
		// Image blur defaults to level 2 and video blur to -1. BlurBackgroundFragment treats -1 as
		// blur off and 0 to 4 as seek bar positions.
		return getSharedPreferences(context).getInt("imageBgBlurLevel",2);
	}
	
	public static void setImageBgBlurLevel(Context context,int level){
		getSharedPreferences(context).edit().putInt("imageBgBlurLevel",level).commit();
	}
	
	public static int getVideoBgBlurLevel(Context context){
		return getSharedPreferences(context).getInt("videoBgBlurLevel",-1);
	}
	
	public static void setVideoBgBlurLevel(Context context,int level){
		getSharedPreferences(context).edit().putInt("videoBgBlurLevel",level).commit();
	}
	
	
	public static boolean isNewUser(Context context){
		// Unlike the other flags, this one defaults to true, so a fresh install counts as a new
		// user until setNewUser(context, false) is called.
		return getSharedPreferences(context).getBoolean("isNewUser", true);
	}
	
	public static void setNewUser(Context context,boolean isNewUser){
		getSharedPreferences(context).edit().putBoolean("isNewUser",isNewUser).commit();
	}
	
	public static boolean isFacebookInstalled(Context context) {
		return getSharedPreferences(context).getBoolean("hasFacebook", false);
	}
	
	public static void setIsFacebookInstalled(Context context,boolean flag) {
		getSharedPreferences(context).edit().putBoolean("hasFacebook",flag).commit();
	}
	
	
	public static int getWhatsNewShownVersion(Context context){
		return getSharedPreferences(context).getInt("WhatsNewShownVersion", -1);
	}
	
	public static void setWhatsNewShownVersion(Context context,int version){
		getSharedPreferences(context).edit().putInt("WhatsNewShownVersion", version).commit();
	}
	
	public static int getImageSavingCount(Context context) {
		return getSharedPreferences(context).getInt("ImageSavingCount", 0);
	}
	
	public static void setImageSavingCount(Context context,int count){
		getSharedPreferences(context).edit().putInt("ImageSavingCount", count).commit();
	}
	
	public static long getLastInterstitialAdDisplayTime(Context context){
		// Stored as a long; returns 0 until the first display time is recorded.
		return getSharedPreferences(context).getLong("LastInterstitialAdDisplayTime", 0);
	}
	
	public static void setLastInterstitialAdDisplayTime(Context context,long ticks){
		getSharedPreferences(context).edit().putLong("LastInterstitialAdDisplayTime", ticks).commit();
	}

	public static boolean isIKnowSavePathClicked(Context context){
		return getSharedPreferences(context).getBoolean("IKnowSavePathClicked", false);
	}
	
	public static void setIKnowSavePathClicked(Context context,boolean flag){
		getSharedPreferences(context).edit().putBoolean("IKnowSavePathClicked", flag).commit();
	}
	
	public static boolean isSavePathChanged(Context context){
		return getSharedPreferences(context).getBoolean("IsSavePathChanged", false);
	}
	
	public static void setSavePathChanged(Context context,boolean flag){
		 getSharedPreferences(context).edit().putBoolean("IsSavePathChanged", flag).commit();
	}
	
	public static boolean isClickSaveStatus(Context context){
		return getSharedPreferences(context).getBoolean("IsClickSave", false);
	}
	
	public static void setClickSaveStatus(Context context,boolean flag){
		 getSharedPreferences(context).edit().putBoolean("IsClickSave", flag).commit();
	}
	
	
	/**
	 * Decodes the string written by setRecentEmojiArray. For example, "a#b#" splits into [a, b]
	 * because String.split drops trailing empty strings. A missing or empty value yields an empty
	 * list. Any exception is printed, and the entries collected so far are returned. Stored ids
	 * must not contain '#', or they come back split into pieces.
	 */
	public static ArrayList<String> getRecentEmojiArray(Context context){
		ArrayList<String> idArray = new ArrayList<String>();
		try {
			String ids =  getSharedPreferences(context).getString("recentEmojiArray",null);
			if(ids != null && !ids.equals("")){
				 String[] arr = ids.split("#");
				 for(String str : arr){
					 idArray.add(str);
				 }
				 return idArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idArray;
	}
	
	/**
	 * Appends '#' after each entry, so [a, b] becomes "a#b#" and an empty list becomes "", which
	 * reads back as an empty list. A null list leaves the stored value unchanged. apply updates
	 * the in-memory copy at once and writes to disk in the background.
	 */
	public static void setRecentEmojiArray(Context context,List<String> emojiList){
		
		if(emojiList != null){
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<emojiList.size();i++){
				sb.append(emojiList.get(i)+"#");
			}
			getSharedPreferences(context).edit().putString("recentEmojiArray",sb.toString()).apply();
		}
		
	}
	

}
