/*
 * Sends reminder calls to the mobile API: listing reminders, a test call, adding, editing and
 * deleting one, reading a single reminder, listing unread ones, and marking one read. Each method
 * normalises the site to https and appends a mode code and the session id to the query. It then
 * sets a persistent cookie store on the class's one shared client and queues a GET or POST. That
 * handle replaces the previous one, so cancel reaches only the latest. Add, edit and delete all
 * post to mode 7 and differ by task letter A, E or D and by the fields sent. A null site makes any
 * method return without a request.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class ReminderRequestClient {

    private final static String API_PATH = "/mobile/api";
    /**
     * One client for all reminder calls; each call resets its cookie store before queueing.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Overwritten on every call, so an earlier request that is still running cannot be cancelled
     * through it.
     */
    private static RequestHandle currentRequest;

    public static void cancel() {
        if (currentRequest != null) {
            // True permits interrupting a request in progress; the handle stays set afterwards.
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

        String common_url = site + API_PATH + "?m=6&sid=" + sessionID;
        // Because the session id ends the URL, trim drops any trailing whitespace on it.
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void test(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        // Apart from its mode code b2, this is the same bodiless GET as get.
        String common_url = site + API_PATH + "?m=b2&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void addNewReminder(Context cont, String sessionID, String site, String name, String type, String time1, String time2, String time3, String remark, boolean sms, boolean apps, String phone, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=7&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // Task A with a fixed rem_id of "0" is what sets this apart from saveReminder, which sends
        // task E and the caller's id to the same mode.
        params.add("task", "A");
        params.add("rem_id", "0");
        params.add("rem_name", name);
        params.add("rem_type", type);
        // type decides which three fields carry time1 to time3: "1" uses the week-day fields, "2"
        // the month-day fields and "3" the once fields. Any other value sends no time fields. A
        // null type throws here, because a String switch dereferences its value.
        switch (type) {
            case "1":
                params.add("rem_day_week1", time1);
                params.add("rem_day_week2", time2);
                params.add("rem_day_week3", time3);
                break;
            case "2":
                params.add("rem_day_month1", time1);
                params.add("rem_day_month2", time2);
                params.add("rem_day_month3", time3);
                break;
            case "3":
                // Only for one-off reminders is a null or empty first date dropped; the second and
                // third dates are sent as given. saveReminder passes all three unconditionally.
                if (time1 != null && !time1.isEmpty()) {
                    params.add("rem_day_once1", time1);
                }
                params.add("rem_day_once2", time2);
                params.add("rem_day_once3", time3);
                break;
        }
        params.add("rem_remarks", remark);
        // Each delivery flag becomes "1" when true and "0" when false.
        params.add("rem_sms", (sms) ? "1" : "0");
        params.add("rem_apps", (apps) ? "1" : "0");
        params.add("rem_phone", phone);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void saveReminder(Context cont, String sessionID, String site, String id, String name, String type, String time1, String time2, String time3, String remark, boolean sms, boolean apps, String phone, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=7&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.add("task", "E");
        // The caller's id is sent instead of "0", together with task E.
        params.add("rem_id", id);
        params.add("rem_name", name);
        params.add("rem_type", type);
        // This uses the same type-to-field mapping as addNewReminder, except that rem_day_once1 is
        // passed even when blank.
        switch (type) {
            case "1":
                params.add("rem_day_week1", time1);
                params.add("rem_day_week2", time2);
                params.add("rem_day_week3", time3);
                break;
            case "2":
                params.add("rem_day_month1", time1);
                params.add("rem_day_month2", time2);
                params.add("rem_day_month3", time3);
                break;
            case "3":
                params.add("rem_day_once1", time1);
                params.add("rem_day_once2", time2);
                params.add("rem_day_once3", time3);
                break;
        }
        params.add("rem_remarks", remark);
        params.add("rem_sms", (sms) ? "1" : "0");
        params.add("rem_apps", (apps) ? "1" : "0");
        params.add("rem_phone", phone);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void deleteReminder(Context cont, String sessionID, String site, String id, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=7&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // Deletion needs only task D and the id; no name, type, times or flags are sent.
        params.add("task", "D");
        params.add("rem_id", id);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getSingleReminder(Context cont, String sessionID, String site, String id, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        // Mode p takes the reminder id in the POST body rather than the query string.
        String common_url = site + API_PATH + "?m=p&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.add("rem_id", id);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getUnreadReminder(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        // A bodiless GET on mode b4; only the session id selects whose reminders come back.
        String common_url = site + API_PATH + "?m=b4&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void setReminderAsRead(Context cont, String sessionID, String site, String id, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=b5&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // Mode b5 receives the single reminder id in the body.
        params.add("rem_id", id);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }
}
