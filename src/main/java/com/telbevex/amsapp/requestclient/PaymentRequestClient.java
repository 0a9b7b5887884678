/*
 * Sends account-entry and payment calls: listing entries, recording a payment or a contra
 * transfer, and reading a balance. All of them are POSTs to the mobile API, with the mode and
 * session id in the query string. Each method normalises the site to https, puts a persistent
 * cookie store on the single shared client, and stores the returned handle as the only cancellable
 * request. The two writing methods share mode c and are told apart by the trans field, "pay" or
 * "con". A null site ends any call before a request is made.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class PaymentRequestClient {

    private final static String API_PATH = "/mobile/api";
    /**
     * Shared by all four request methods, so they also share whichever cookie store was set last.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Holds only the newest request's handle. cancel is a no-op until the first request.
     */
    private static RequestHandle currentRequest;

    public static void cancel() {
        if (currentRequest != null) {
            currentRequest.cancel(true);
        }
    }

    public static void getEntryListing(Context cont, String sessionID, String site, String accid, String curid, String from, String to, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=f&sid=" + sessionID;
        // trim removes trailing whitespace carried by sessionID at the end of the URL.
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        // Each filter is added only when it is non-null and non-empty. If all four are blank, the
        // POST goes out with an empty body.
        RequestParams params = new RequestParams();
        if (accid != null && !accid.isEmpty()) {
            params.add("accd_id", accid);
        }
        if (curid != null && !curid.isEmpty()) {
            params.add("cur_id", curid);
        }
        if (from != null && !from.isEmpty()) {
            params.add("from", from);
        }
        if (to != null && !to.isEmpty()) {
            params.add("to", to);
        }

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void adjustPayment(Context cont, String sessionID, String site, String accid, String amount, String type, String date, String remark, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=c&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // "pay" carries one account with an amount, type, date and remark. contraPayment posts to
        // the same mode c with "con".
        params.add("trans", "pay");
        params.add("acc_id", accid);
        params.add("ibal_amount", amount);
        params.add("ibal_type", type);
        params.add("ibal_date", date);
        params.add("ibal_desc", remark);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void contraPayment(Context cont, String sessionID, String site, String accidfrom, String accidto, String curid, String amount, String date, String remark, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=c&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // A contra entry names a source account, a target account and a currency id, and it sends
        // no ibal_type field.
        params.add("trans", "con");
        params.add("acc_id", accidfrom);
        params.add("acc_to_id", accidto);
        params.add("cur_id", curid);
        params.add("ibal_amount", amount);
        params.add("ibal_date", date);
        params.add("ibal_desc", remark);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getBalance(Context cont, String sessionID, String site, String accid, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=x&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.add("acc_id", accid);
        // from is always sent as an empty string, so the caller only chooses acc_id.
        params.add("from", "");

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }
}
