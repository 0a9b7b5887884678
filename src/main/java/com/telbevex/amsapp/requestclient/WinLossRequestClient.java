/*
 * Posts win/loss report requests to the mobile API, one method per report level, each marked by
 * its own action letter in "m". Every method normalizes the host to https, appends the API path
 * and session token, attaches a persistent cookie store to the shared static client, and then
 * posts form parameters. Reports lower in the hierarchy add the identifiers of the levels above
 * them: the site report adds accd_id, the site-member report adds group, and the customer report
 * adds site_member. Date bounds are optional but must not be null, and the latest handle is kept
 * for cancel().
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class WinLossRequestClient {

    private static final String API_PATH = "/mobile/api";

    /**
     * Holds only the newest request from any report method, so starting one report makes an
     * earlier one unreachable through cancel().
     */
    private static RequestHandle currentRequest;

    /**
     * One client for all report requests here, separate from the clients in the other request
     * classes.
     */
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
     * Get Domain Win Loss
     */
    public static void getDomainWinLoss(final Context cont, final String sessionToken, String url,
                                        String dateFrom, String dateTo, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            // Action "k" asks for the domain-level report; it carries only the optional date
            // bounds.
            url += API_PATH + "?m=k&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();

            // isEmpty is called directly on dateFrom and dateTo, so callers must pass "" rather
            // than null to omit a bound. An empty value drops that bound from the body.
            if (!dateFrom.isEmpty())
                params.add("from", dateFrom);

            if (!dateTo.isEmpty())
                params.add("to", dateTo);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    /**
     * Get Site Win Loss
     */
    public static void getSiteWinLoss(final Context cont, final String sessionToken, String url,
                                      String accId, String dateFrom, String dateTo,
                                      final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            // Action "r" is the site-level report.
            url += API_PATH + "?m=r&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            // accId is posted under the key "accd_id" and is sent even when empty.
            params.add("accd_id", accId);

            if (!dateFrom.isEmpty())
                params.add("from", dateFrom);

            if (!dateTo.isEmpty())
                params.add("to", dateTo);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    /**
     * Get Site Member Win Loss
     */
    public static void getSiteMemberWinLoss(final Context cont, final String sessionToken, String url,
                                            String accId, String group, String dateFrom, String dateTo,
                                            final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            // Action "l" is the site-member report; it narrows the site report by group.
            url += API_PATH + "?m=l&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            // Both identifiers are always sent, with no empty checks, unlike the date bounds.
            params.add("accd_id", accId);
            params.add("group", group);

            if (!dateFrom.isEmpty())
                params.add("from", dateFrom);

            if (!dateTo.isEmpty())
                params.add("to", dateTo);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    /**
     * Get Customer Win Loss
     */
    public static void getCustWinLoss(final Context cont, final String sessionToken, String url,
                                      String accId, String group, String siteMember,
                                      String dateFrom, String dateTo, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            // Action "m" is the customer report, scoped by site, group and site member.
            url += API_PATH + "?m=m&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            params.add("accd_id", accId);
            params.add("group", group);
            // These three are posted as given; only the dates below are optional.
            params.add("site_member", siteMember);

            if (!dateFrom.isEmpty())
                params.add("from", dateFrom);

            if (!dateTo.isEmpty())
                params.add("to", dateTo);

            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

    /**
     * Get Other Customer Win Loss
     */
    public static void getOtherCustWinLoss(final Context cont, final String sessionToken, String url,
                                           String dateFrom, String dateTo, final TextHttpResponseHandler responseHandler) {
        if (url != null) {
            if (url.contains(" ")) {
                url = url.replace(" ", "");
            }
            String prefix = "https://";
            if (!url.contains(prefix)) {
                url = prefix + url.replaceFirst("^http://", "");
            }
            // Action "t" carries no identifiers, only the optional date bounds, like the domain
            // report.
            url += API_PATH + "?m=t&sid=";
            url += sessionToken;
            url = url.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);

            CLIENT.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();

            if (!dateFrom.isEmpty())
                params.add("from", dateFrom);

            if (!dateTo.isEmpty())
                params.add("to", dateTo);

            // The handle replaces any earlier one, so cancel() stops this report only if no other
            // report starts after it.
            currentRequest = CLIENT.post(cont, url, params, responseHandler);
        }
    }

}
