package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class TransactionRequestClient {

    private static final String API_PATH = "/mobile/api";

    /**
     * Replaced on each call, so cancel() affects only the latest customer transaction request.
     */
    private static RequestHandle currentRequest;

    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    /**
     * Terminates the current request if it is still running.
     */
    public static void cancel() {
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }


    /**
     * Get Customer Transaction
     */
    public static void getCustomerTransaction(final Context cont, final String sessionToken, String url, String custId,
                                              String fromDate, String toDate, String domainId, String siteMember,
                                              final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            url += API_PATH + "?m=e&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            // acc_id is always sent, even when custId is empty. The other filters below are added
            // only when non-empty, and unlike the listing client, "0" is not treated as unset
            // here.
            params.add("acc_id", custId);

            if (fromDate != null && !fromDate.isEmpty())
                params.add("from", fromDate);

            if (toDate != null && !toDate.isEmpty())
                params.add("to", toDate);

            if (domainId != null && !domainId.isEmpty())
                params.add("accd_id", domainId);

            if (siteMember != null && !siteMember.isEmpty())
                params.add("site_member", siteMember);

            // Asynchronous; the reply or failure is delivered to responseHandler.
            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }
}
