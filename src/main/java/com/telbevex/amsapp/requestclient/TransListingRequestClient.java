package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class TransListingRequestClient {

    /**
     * Handle of the latest request started by any method of this class; each new call overwrites
     * it, so cancel() reaches only the most recent request.
     */
    private static RequestHandle currentRequest;

    /**
     * Shared by every method here, so the cookie store set in one call stays on the client for
     * later calls too.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    private static final String API_PATH = "/mobile/api";

    /**
     * Terminates the current request if it is still running.
     */
    public static void cancel() {
        if (currentRequest != null) {
            // Passing true allows the request's thread to be interrupted if it is already running.
            currentRequest.cancel(true);
        }
    }


    /**
     * Get Transaction Listing
     */
    public static void getTransactionListing(final Context cont, final String sessionToken, String url,
                                             String fromDate, String toDate, String accId, String transType,
                                             String currId, String accdId, String status, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                // Removes spaces anywhere in the host, not only at the ends.
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            url += API_PATH + "?m=d&sid=";
            url += sessionToken;
            // The token is appended after spaces were stripped, so trim can still drop whitespace
            // at the token's end, such as a trailing newline.
            url = url.trim();

            // A new store is created on each call from the context's persisted cookies. It is set
            // before the post so the request both sends and saves its cookies there.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();

            // Each filter is sent only when it is non-null and non-empty, so an unset filter is
            // left out of the body instead of being posted blank.
            if (fromDate != null && !fromDate.isEmpty())
                params.add("from", fromDate);

            if (toDate != null && !toDate.isEmpty())
                params.add("to", toDate);

            // For acc_id, cur_id and accd_id, "0" also means no filter, so passing "0" omits the
            // parameter.
            if (accId != null && !accId.isEmpty() && !accId.equals("0"))
                params.add("acc_id", accId);

            if (transType != null && !transType.isEmpty())
                params.add("trans", transType);

            if (currId != null && !currId.isEmpty() && !currId.equals("0"))
                params.add("cur_id", currId);

            if (accdId != null && !accdId.isEmpty() && !accdId.equals("0"))
                params.add("accd_id", accdId);

            if (status != null && !status.isEmpty())
                params.add("ibal_status", status);

            // The post runs asynchronously, so this method returns before any reply arrives.
            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    public static void deleteTransListing(final Context cont, final String sessionToken, String url,
                                          String balId, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }

            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }

            url += API_PATH + "?m=g&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();

            // balId is posted as given, without the null or empty checks used for the listing
            // filters.
            params.add("ibal_id", balId);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    public static void restoreTransListing(final Context cont, final String sessionToken, String url,
                                           final String balId, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }

            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }

            // Same URL building and cookie setup as the delete call; only the action letter "h"
            // differs.
            url += API_PATH + "?m=h&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            params.add("ibal_id", balId);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }
}
