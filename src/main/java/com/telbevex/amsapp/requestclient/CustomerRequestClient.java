package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.telbevex.amsapp.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class CustomerRequestClient {
    private static final String API_PATH = "/mobile/api";

    /**
     * One client serves every method in this class, so the cookie store set by the latest call is
     * the one all later requests use.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Overwritten by each request, so cancel only reaches the latest one; because true is passed,
     * a request already running is also interrupted.
     */
    private static RequestHandle currentRequest;

    public static void cancel(){
        if(currentRequest != null) {
            currentRequest.cancel(true);
        }
    }

    /**
     * Fetches the customer list with mode 8 as a GET, so no body parameters are sent.
     */
    public static void get(Context cont, String sessionID, String websiteUrl, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=8&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            currentRequest = CLIENT.get(cont, websiteUrl, responseHandler);
        }
    }

    /**
     * Creates a customer with mode 9 and task A; acc_id 0 marks the record as new, and
     * editCustomer sends the same fields with the real id.
     */
    public static void addNewCustomer(Context cont, String sessionID, String websiteUrl, String loginName, String displayName, String mobile, String email
                                      , String password, String status, String curId, String remarks, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=9&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "A"); // Add:A  Edit:E
            params.add("acc_id", "0");
            params.add("acc_login", loginName);
            params.add("acc_displayname", displayName);
            params.add("acc_mobile", mobile);
            params.add("acc_email", email);
            // password must not be null. An empty password leaves acc_password out of the request;
            // otherwise the value returned by Util.md5 is sent in place of the typed text.
            if(!password.isEmpty()){
                params.add("acc_password", Util.md5(password));
            }
            // Always sent as 1; callers cannot change it through this method.
            params.add("acc_perm_showfullname","1");
            params.add("acc_status", status);
            params.add("cur_id", curId);
            params.add("acc_remarks", remarks);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Fetches one customer with mode o; acc_id must be non-null, and an empty id sends the request
     * with no acc_id field at all.
     */
    public static void getSingleCustomer(Context cont, String sessionID, String websiteUrl, String acc_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=o&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            if(!acc_id.isEmpty()){
                params.add("acc_id", acc_id);
            }

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Same request as addNewCustomer, but task E and custId as acc_id select the existing record
     * to update. The password rule is the same, so an empty password sends no acc_password field.
     */
    public static void editCustomer(Context cont, String sessionID, String websiteUrl, String custId, String loginName, String displayName, String mobile, String email
            , String password, String status, String curId, String remarks, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=9&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "E"); // Add:A  Edit:E
            params.add("acc_id", custId);
            params.add("acc_login", loginName);
            params.add("acc_displayname", displayName);
            params.add("acc_mobile", mobile);
            params.add("acc_email", email);
            if(!password.isEmpty()){
                params.add("acc_password", Util.md5(password));
            }
            params.add("acc_perm_showfullname","1");
            params.add("acc_status", status);
            params.add("cur_id", curId);
            params.add("acc_remarks", remarks);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Lists announcements with mode i; acc_id is optional here, and a null or empty value simply
     * omits the field.
     */
    public static void getAnnouncements(Context cont, String sessionID, String websiteUrl, String acc_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=i&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            if(acc_id != null && !acc_id.isEmpty())
                params.add("acc_id", acc_id);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Adds an announcement with mode v and task A, with msg_id 0 marking it as new. The English
     * and Chinese texts go in separate fields, and date is sent as show_until in whatever format
     * the caller gives.
     */
    public static void addAnnouncement(Context cont, String sessionID, String websiteUrl, String messageEn, String messageZh, String date, String acc_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=v&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "A");
            params.add("msg_id", "0");
            params.add("msg_en",messageEn);
            params.add("msg_zh", messageZh);
            params.add("show_until", date);
            params.add("acc_id", acc_id);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Same mode and fields as addAnnouncement; task E and annId as msg_id pick the announcement to
     * change.
     */
    public static void editAnnouncement(Context cont, String sessionID, String websiteUrl, String annId, String messageEn, String messageZh, String date, String acc_id, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=v&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "E");
            params.add("msg_id", annId);
            params.add("msg_en",messageEn);
            params.add("msg_zh", messageZh);
            params.add("show_until", date);
            params.add("acc_id", acc_id);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Deletion under mode v sends only the task code D and msg_id; no account id is included.
     */
    public static void deleteAnnouncement(Context cont, String sessionID, String websiteUrl, String annId, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=v&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "D");
            params.add("msg_id", annId);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Reads a single announcement through mode w, separate from the v mode used for changes.
     */
    public static void getSingleAnnouncement(Context cont, String sessionID, String websiteUrl, String annId, TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=w&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("msg_id", annId);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Creates a sub-username under mode a with task A and acc_id 0; senior is sent as main_acc_id.
     */
    public static void addSubusername(Context cont, String sessionID, String websiteUrl, String subUsername, String currId, String status, String senior,  TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=a&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "A");
            params.add("acc_id", "0");
            params.add("acc_login",subUsername);
            params.add("cur_id", currId);
            params.add("acc_status", status);
            params.add("main_acc_id", senior);
            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }

    /**
     * Same mode and fields as addSubusername, with task E and subId as acc_id to select the record
     * being edited.
     */
    public static void editSubusername(Context cont, String sessionID, String websiteUrl, String subId, String subUsername, String currId, String status, String senior,  TextHttpResponseHandler responseHandler) {
        if(websiteUrl != null) {
            websiteUrl = websiteUrl.replace(" ", "");
            if(!websiteUrl.contains("https://")){
                websiteUrl = "https://" + websiteUrl.replaceFirst("^http://", "");
            }
            websiteUrl = websiteUrl + API_PATH + "?m=a&sid="+sessionID;
            websiteUrl = websiteUrl.trim();

            PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
            CLIENT.setCookieStore(myCookieStore);
            RequestParams params = new RequestParams();
            params.add("task", "E");
            params.add("acc_id", subId);
            params.add("acc_login",subUsername);
            params.add("cur_id", currId);
            params.add("acc_status", status);
            params.add("main_acc_id", senior);

            currentRequest = CLIENT.post(cont, websiteUrl, params, responseHandler);
        }
    }
}
