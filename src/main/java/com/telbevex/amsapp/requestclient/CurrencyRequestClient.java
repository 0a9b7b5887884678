package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class CurrencyRequestClient {
    private static final String API_PATH = "/mobile/api";

    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Only the most recent request from this class is kept, so cancel cannot stop an earlier one
     * still in flight; the other request clients keep their own handles.
     */
    private static RequestHandle currentRequest;

    public static void cancel(){
        if(currentRequest != null) {
            currentRequest.cancel(true);
        }
    }

    public static void get(Context cont, String sessionID, String websiteUrl, boolean baseOnly, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=3&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            // A new store is built from the context on each call and replaces the one on the
            // shared client before the request goes out.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            // The flag travels as a string code: true sends base_only=1, false sends base_only=2.
            if(baseOnly) {
                params.add("base_only", "1");
            }
            else {
                params.add("base_only", "2");
            }

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }
    /**
     * Unlike the other methods this one sends a GET with no body parameters; only mode s and the
     * session id go in the query.
     */
    public static void getCurrencyCodes(Context cont, String sessionID, String websiteUrl, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=s&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            currentRequest = CLIENT.get(cont, websiteUrl, responseHandler);
        }
    }

    public static void addNewCurrency(Context cont, String sessionID, String websiteUrl, String curCode, String curName, String site_id, String curDesc, String curRate, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=4&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "A");
            // A new currency is marked by cur_id 0, with the same mode and fields as editCurrency
            // but task A.
            params.add("cur_id", "0");
            params.add("cur_code",curCode);
            params.add("cur_currency", curName);
            params.add("accd_id", site_id);
            params.add("cur_desc", curDesc);
            params.add("cur_rate", curRate);
            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    public static void editCurrency(Context cont, String sessionID, String websiteUrl, String cur_id, String curCode, String curName, String site_id, String curDesc, String curRate, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=4&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "E");
            params.add("cur_id", cur_id);
            params.add("cur_code",curCode);
            params.add("cur_currency", curName);
            params.add("accd_id", site_id);
            params.add("cur_desc", curDesc);
            params.add("cur_rate", curRate);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Only the task code D and the id are sent; the mode matches add and edit.
     */
    public static void deleteCurrency(Context cont, String sessionID, String websiteUrl, String cur_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=4&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "D");
            params.add("cur_id", cur_id);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }
    public static void changeCurrenciesRate(Context cont, String sessionID, String websiteUrl, String cur_ids, String cur_rates, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=u&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            // The timeout is set on the client shared by every method here, so it stays at 60
            // seconds for requests this class sends after this one.
            CLIENT.setResponseTimeout(60000); // 60 seconds
            RequestParams params = new RequestParams();
            // Both lists are sent unchanged as single fields, cur_str and cur_rate, so their
            // format is up to the caller.
            params.add("cur_str", cur_ids);
            params.add("cur_rate", cur_rates);
            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Asks mode n for one currency by its id; cur_id is added without any emptiness check.
     */
    public static void getSingleCurrency(Context cont, String sessionID, String websiteUrl, String cur_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=n&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("cur_id", cur_id);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }
}
