/*
 * Sends one bodiless GET to mode 5 of the mobile API with the session id in the query string,
 * using this class's own shared client, cookie store and cancellable handle.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

public class SiteRequestClient {

    private static final String API_PATH = "/mobile/api";
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Holds only the latest get call's handle. cancel does nothing before the first call.
     */
    private static RequestHandle currentRequest;

    public static void cancel() {
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }

    public static void get(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=5&sid=" + sessionID;
        // trim strips trailing whitespace carried by sessionID.
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }
}
