package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class CustomerReportRequestClient {
    private static final String API_PATH = "/mobile/api";

    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Handle of the last report request, overwritten by each call.
     */
    private static RequestHandle currentRequest;

    public static void cancel(){
        if(currentRequest != null) {
            currentRequest.cancel(true);
        }
    }

    public static void getCustomerReport(Context cont, String sessionID, String websiteUrl, String fromStr, String toStr, String curIds, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=j&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            if(fromStr != null && !fromStr.isEmpty()) {
                params.add("from", fromStr);
            }
            if(toStr != null && !toStr.isEmpty()) {
                params.add("to", toStr);
            }
            // Unlike the admin report, any non-empty value is sent, "0" included, and under the
            // key cur_id_str.
            if(curIds != null && !curIds.isEmpty())
                params.add("cur_id_str", curIds);
            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }
}
