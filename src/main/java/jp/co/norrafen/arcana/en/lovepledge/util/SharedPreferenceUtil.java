/*
 * Keeps purchase tokens in the app's default shared preferences, each stored under its SKU string
 * as the key. A separate index lists SKUs under numbered keys skuWhere0, skuWhere1 and so on, with
 * the slot count held under skuIndex. The latest-token, all-tokens and bulk-delete methods walk
 * that numbered index to find SKUs and then read or remove each SKU's token. saveToken and
 * deleteToken touch only the SKU key, while deleteTokenOfSku also clears the SKU's index slot.
 */
package jp.co.norrafen.arcana.en.lovepledge.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceUtil {
	private final static String skuPrefix = "skuWhere";
	private final static String skuIndex = "skuIndex";
	
	public static void saveToken(Context context, String sku, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(sku, token).commit();
	}
	
	public static String getToken(Context context, String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString(sku, null);
	}
	
	/**
	 * Reads the SKU in the highest slot, count minus one, and returns its token. For example, a
	 * count of 3 reads skuWhere2.
	 */
	public static String getToken(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
    	int index = prefs.getInt(skuIndex, 0);
    	String sku = prefs.getString(skuPrefix + (index - 1), null);
    	if (sku != null) {
    		return prefs.getString(sku, null);
    	}
    	return null;
	}
	
	
	public static List<String> getTokens(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
    	int index = prefs.getInt(skuIndex, 0);
    	// A count of 0 or a missing count skips the walk and returns null.
    	if (index != 0) {
    		// get skus
        	List<String> skus = new ArrayList<String>();
        	for (int i = 0; i < index; i++) {
        		// Slots may be empty after deleteTokenOfSku, so null entries are skipped.
        		String sku = prefs.getString(skuPrefix + i, null);
        		
        		if (sku != null) {
        			skus.add(sku);
        		}
        	}
        	
        	// get tokens
        	List<String> tokens = new ArrayList<String>();
        	for (String sku : skus) {
        		String t = prefs.getString(sku, null);
        		// An SKU whose token is gone still adds a null element, which keeps the list
        		// aligned with the SKU order.
        		tokens.add(t);
        	}
        	
    		// Callers get null instead of an empty list, so they have one "no tokens" case to
    		// check.
    		if (tokens.size() == 0) {
    			tokens = null;
    		}
    		
    		return tokens;
    	}
    	
		return null;
	}

	public static void deleteToken(Context context, String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		prefs.edit().remove(sku).commit();
	}
	
	public static void deleteTokenOfSku(Context context, String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
    	int index = prefs.getInt(skuIndex, 0);
		for (int i = 0; i < index; i++) {
			String s = prefs.getString(skuPrefix + i, null);
			if (s != null && s.equals(sku)) {
				// Only the first matching slot is cleared and the count is left as it is, which
				// leaves a gap that the null checks in the walks step over.
				prefs.edit().remove(skuPrefix + i).commit();
				break;
			}
		}
		
		prefs.edit().remove(sku).commit();
	}
	
	public static void deleteTokens(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
    	int index = prefs.getInt(skuIndex, 0);
    	if (index != 0) {
    		// get skus
        	List<String> skus = new ArrayList<String>();
        	for (int i = 0; i < index; i++) {
        		String sku = prefs.getString(skuPrefix + i, null);
        		
        		if (sku != null) {
        			skus.add(sku);
        		}
        	}
        	
        	// All removals and the count reset go through one editor, so they are written in a
        	// single commit.
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	// delete tokens
        	for (String sku : skus) {
        		editor.remove(sku);
        	}
        	
        	// delete skus
        	for (int i = 0; i < index; i++) {
        		editor.remove(skuPrefix + i);
        	}
        	editor.putInt(skuIndex, 0).commit();
    	}
	}

}
