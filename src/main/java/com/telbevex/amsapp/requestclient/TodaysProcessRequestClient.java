/*
 * Sends one bodiless GET to mode b1 of the mobile API with the session id in the query string,
 * through a client, cookie store and cancellable handle kept separate from the other request
 * classes.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

public class TodaysProcessRequestClient {

    private static final String API_PATH = "/mobile/api";
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Holds only the latest get call's handle. cancel is a no-op until get has run once.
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

        String common_url = site + API_PATH + "?m=b1&sid=" + sessionID;
        // trim removes trailing whitespace carried by sessionID at the end of the URL.
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }
}
