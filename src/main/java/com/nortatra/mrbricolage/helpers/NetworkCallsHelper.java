/*
 * Builds the REST endpoint URLs the app calls by plain string concatenation. Except for the token
 * endpoint, every URL starts with the current website, then the domain addition, then the tenant,
 * all read from Helper on each call, so a change to those settings applies to the next URL built.
 * Path and query values are appended exactly as given, with no encoding. The cart item and
 * single-cart URLs also read the static Helper.cartID, so that value has to be set before they are
 * built.
 */
package com.nortatra.mrbricolage.helpers;

import android.content.Context;

import com.nortatra.mrbricolage.data.UserData;

public class NetworkCallsHelper {
    /**
     * Only the website is used here; the domain addition and tenant are not part of the token URL.
     */
    public static String accessTokenURL(Context context){
        return Helper.getCurrentWebsite(context)+"/authorizationserver/oauth/token";
    }

    public static String userDetailsURL(Context context, String currentUser){
        return Helper.getCurrentWebsite(context)+ Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/employees/"+currentUser + "?fields=FULL";
    }
    public static String catalogsURL(Context context){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/catalogs";
    }
    public static String getProductDataURL(Context context, String productID){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/"+productID+"?fields=FULL";
    }
    /**
     * Embeds Helper.cartID as it is at call time; if it has not been set yet, the text "null" or a
     * stale id ends up in the path.
     */
    public static String getCartProductsURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid()+"/carts/"+Helper.cartID+"?fields=FULL";
    }
    public static String getReviewsURL(Context context, String productID){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/"+productID+"/reviews?fields=FULL";
    }
    /**
     * The path keeps a trailing slash before the query, giving ".../carts/?fields=FULL".
     */
    public static String getAllCartsURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid()+"/carts/"+"?fields=FULL";
    }
    /**
     * Same path as the all-carts URL but with no query string.
     */
    public static String createNewCartURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid()+"/carts/";
    }
    public static String addNewItemToCartURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid()+"/carts/"+Helper.cartID+"/entries";
    }
    /**
     * Ends with "query=" so that the caller can append the search text directly.
     */
    public static String searchProductsURL(Context context){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/search?query=";
    }
    public static String searchAllProductsURL(Context context){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/search";
    }
    /**
     * With productName "drill" and currentPage 2 the URL ends
     * "/products/search?query=drill&currentPage=2&fields=FULL".
     */
    public static String searchSpecificProductURL(Context context, String productName, int currentPage){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/search?query="+productName+"&currentPage="+currentPage+"&fields=FULL";
    }
    public static String getTitlesURL(Context context){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/titles";
    }
    public static String changePersonalDetailsURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid();
    }
    public static String changePasswordURL(Context context, UserData userData){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/users/"+userData.getUid()+"/password";
    }
    /**
     * The doubles go through Java's default conversion, so lat 42.7 and lng 23.32 give
     * "stock?latitude=42.7&longitude=23.32&fields=FULL"; very small or very large values come out
     * in E notation, for example 1.0E-4.
     */
    public static String getStoreAvailabilityURL(Context context, String productCode, double lat, double lng){
        return Helper.getCurrentWebsite(context)+Helper.getCurrentDomainAddition(context)+Helper.getCurrentTenant(context)+"/products/"+productCode+"/stock?latitude="+lat+"&longitude="+lng+"&fields=FULL";
    }

    /**
     * Parameters map to query names that differ from the argument names: lblCount is sent as
     * printType and font as formatType.
     */
    public static String getPrintingRequestURL(Context context, String currentUserName, String PoS, String lblType, String lblCount, String font, String date, String printerID){
        StringBuilder sb = new StringBuilder();
        sb.append(Helper.getCurrentWebsite(context));
        sb.append(Helper.getCurrentDomainAddition(context));
        sb.append(Helper.getCurrentTenant(context));
        sb.append("/employees/print-label?");
        sb.append("userId=");
        sb.append(currentUserName);
        sb.append("&shopid=");
        sb.append(PoS);
        sb.append("&labelType=");
        sb.append(lblType);
        sb.append("&printType=");
        sb.append(lblCount);
        sb.append("&formatType=");
        sb.append(font);
        sb.append("&targetDate=");
        sb.append(date);
        // An empty printerID leaves out the printerId parameter altogether; a null printerID
        // throws NullPointerException at isEmpty().
        if(!printerID.isEmpty()){
            sb.append("&printerId=");
            sb.append(printerID);
        }
        return sb.toString();
    }
}
