/*
 * Holds shared helpers: parsing server replies, hashing text to MD5, showing alert dialogs,
 * formatting dates and logging out. Replies look like "STATUS%%payload": they are split on "%%",
 * empty pieces are dropped and each piece is trimmed, so the first piece is the status ("OK" or
 * "ER") and the second is the payload. The parsing helpers differ only in which piece they return
 * and under which status. restartApp clears the saved login keys and reopens the login screen.
 */
package com.telbevex.amsapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.telbevex.amsapp.LoginActivity;
import com.google.common.base.Splitter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Util {
    /**
     * Returns the lowercase 32-character hex MD5 of the text, which is encoded with the platform
     * default charset. It returns null only if MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // OR-ing with 0x100 forces three hex digits so a leading zero is kept. For
                // example, byte 0x0A gives 0x10A, which becomes "10a", and substring(1, 3) yields
                // "0a".
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * True only when the first piece is exactly "OK". For example, "OK%%data" gives true, while
     * "ER%%x", "ok", an unknown status and an empty reply all give false.
     */
    public static boolean isValidResponse(String response) {
        List<String> parsedResponse = com.google.common.base.Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                return false;
            } else if (parsedResponse.get(0).equals("OK")) {
                return true;
            }
        }
        return false;
    }

    /** The piece after the status in a reply split on "%%", or "" when the reply has none. */
    public static String getPayload(List<String> parsedResponse) {
        return parsedResponse.size() > 1 ? parsedResponse.get(1) : "";
    }

    /**
     * Returns the error text for an "ER" reply and "" for anything else. For example, "ER%%Bad
     * login" gives "Bad login", while "OK%%x" and "" both give "".
     */
    public static String getResult(String response) {
        List<String> parsedResponse = com.google.common.base.Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                // "" means success to the callers, so a bare "ER" returns its status instead.
                return parsedResponse.size() > 1 ? parsedResponse.get(1) : parsedResponse.get(0);
            } else if (parsedResponse.get(0).equals("OK")) {

            }
            return "";
        }
        return "";
    }

    /**
     * Returns the payload only when the status equals code. For example, with code "OK", "OK%%42"
     * gives "42", "OK" gives "" and "ER%%42" gives "".
     */
    public static String getSpecificResult(String response, String code) {
        List<String> parsedResponse = com.google.common.base.Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals(code)) {
                return getPayload(parsedResponse);
            }
            return "";
        }
        return "";
    }

    /**
     * Shows a dialog titled "Alert" whose single OK button only dismisses it.
     */
    public static void showAlertDialog(Context context, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public static void showCustomAlertDialog(Context context, String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        // The caller's listener runs when the neutral OK button is pressed.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", clickListener);
        alertDialog.show();
    }

    /**
     * Returns the payload whatever the status is, so "ER%%Bad" gives "Bad" and "OK%%7" gives "7".
     */
    public static String showResult(String response) {
        List<String> parsedResponse = com.google.common.base.Splitter.on("%%")
                .omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            return getPayload(parsedResponse);
        }
        return "";
    }

    public static void setSearchBtnText(Context context, Button mBtn, String fromDate, String toDate) {
        String from = "Empty";
        String to = "Empty";

        if (fromDate != null && !fromDate.isEmpty())
            from = fromDate;

        if (toDate != null && !toDate.isEmpty())
            to = toDate;

        // With only fromDate set to "A", the button reads "A - Empty". A date whose value is
        // literally "Empty" also counts as unset.
        if (from.equals("Empty") && to.equals("Empty"))
            mBtn.setText("Search");
        else
            mBtn.setText(from + " - " + to);
    }

    public static String getCurrentDate() {
        // Formats in the device's default time zone and locale, for example "2000-01-31".
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static void restartApp(Context context) {
        // Reads the preferences file named after the package and removes the session and login
        // keys; apply() writes asynchronously.
        SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.remove("username");
        mEditor.remove("md5_password");
        mEditor.remove("session_id");
        mEditor.remove("acc_id");
        mEditor.remove("is_allow_sms");
        mEditor.remove("allow_app_reminder");
        mEditor.remove("allow_sms_reminder");
        mEditor.remove("is_edit_mode");
        mEditor.remove("is_allow_chat");
        mEditor.apply();

        Intent loginIntent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, and it removes the existing
        // activities so Back cannot return to them.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginIntent);
    }
}
