/*
 * Holds the native placement IDs and hands them out in turn, and picks a banner size by device
 * type.
 */
package com.jalralin.instagramfit.advertisement;

import android.content.Context;

import com.jalralin.utils.Utils;
import com.facebook.ads.AdSize;

public class FanAdUtils {
	
	public static final String FB_AD_ID_NATIVE_1="YOUR_FB_NATIVE_PLACEMENT_ID_1";
	public static final String FB_AD_ID_NATIVE_2="YOUR_FB_NATIVE_PLACEMENT_ID_2";
	
	public static String[] nativeIds = {FB_AD_ID_NATIVE_1,FB_AD_ID_NATIVE_2};
	public static int current_native_index = 0;
	
	/**
	 * Uses shared static state to rotate through nativeIds: calls return ID_1, then ID_2, then the
	 * index 2 reaches the length 2 and resets to 0, so ID_1 comes back.
	 */
	public static String getNativeID(){
		if(current_native_index>=nativeIds.length){
			current_native_index=0;
		}
		String result=nativeIds[current_native_index];
		current_native_index++;
		return result;
	}
	
	/**
	 * 返回FAN的广告类型
	 */
	public static AdSize getFANSize(Context context) {
		if(Utils.isTablet(context)) {
			return AdSize.BANNER_HEIGHT_90;
		} else {
			return AdSize.BANNER_HEIGHT_50;
		}
	}
	
	
}
