/*
 * Runs the sign-in screen: it restores the saved language and server address, registers for push
 * messages, and logs in either from the form or, once registration ends, from saved credentials.
 * Both login paths go through loginUser, whose success response reaches processResponse.
 * processResponse splits the reply on "%%" and either clears the saved session or stores the
 * session, account type and feature flags in the shared preferences. It then opens
 * DashboardActivity with announcements, menu entries and any notification data that arrived with
 * the launch intent. The preferences object mPrefs is the state shared by every callback here.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telbevex.amsapp.dialog.InputURLDialogFragment;
import com.telbevex.amsapp.model.Announcement;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * dialog belongs to form logins and is created once, then reused; registrationDialog covers
     * push registration and cannot be cancelled.
     */
    private ProgressDialog dialog, registrationDialog;
    private EditText userIDText, passwordText;
    private Button urlBtn;
    private String url;
    private SharedPreferences mPrefs;
    private View loadingLayout;
    private final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    /**
     * regId stays "" when registration fails, and loginUser still sends it that way. pendingIntent
     * and reminderId are only forwarded to the dashboard.
     */
    private String regId = "", pendingIntent = "", reminderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // With extras present but no reminder key, reminderId becomes "0". With no extras at all,
        // both values keep their "" defaults.
        if (getIntent().getExtras() != null) {
            pendingIntent = getIntent().getExtras().getString("message_type", "");
            reminderId = getIntent().getExtras().getString("reminder_id", "0");
        }

        loadingLayout = findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);

        // The preference file is named after the package, so other screens opening the same name
        // see these keys.
        mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // The stored index is the spinner position: 0 applies English, 1 applies Chinese, and any
        // other value leaves the current configuration untouched.
        int lang = mPrefs.getInt("locale", 0);

        // The locale is changed before any view text is set, so the string resources loaded below
        // use the chosen language.
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (lang == 0) {
            Locale.setDefault(Locale.ENGLISH);
            config.locale = Locale.ENGLISH;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else if (lang == 1) {
            Locale.setDefault(Locale.CHINESE);
            config.locale = Locale.CHINESE;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        Typeface robotoType = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        userIDText = (EditText) findViewById(R.id.user_text);
        userIDText.setTypeface(robotoType);
        userIDText.setHint(R.string.user_id);

        passwordText = (EditText) findViewById(R.id.password_text);
        passwordText.setTypeface(robotoType);
        passwordText.setHint(R.string.password);

        urlBtn = (Button) findViewById(R.id.url_btn);
        urlBtn.setTypeface(robotoType);
        urlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog();
            }
        });

        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setText(R.string.login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order, user ID then password then URL, and only the first empty
                // field is reported.
                if (userIDText.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.user_id_cant_be_empty), Toast.LENGTH_SHORT).show();
                } else if (passwordText.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.password_cant_be_empty), Toast.LENGTH_SHORT).show();
                } else if (url.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.url_cant_be_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The password is hashed with Util.md5 before sending, which matches the
                    // already hashed md5_password that automatic login sends.
                    loginUser(userIDText.getText().toString(), Util.md5(passwordText.getText().toString()), url, regId);
                }

            }
        });

        Button contactBtn = (Button) findViewById(R.id.contact_btn);
        contactBtn.setTypeface(robotoType);
        contactBtn.setText(R.string.contact_us);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent contactIntent = new Intent(LoginActivity.this, ContactUsActivity.class);
                startActivity(contactIntent);
            }
        });

        // url must be read before registerIfNeeded below, because the registration callbacks test
        // url.isEmpty() and pass url to loginUser.
        url = mPrefs.getString("url", "");
        urlBtn.setText(url);

        GCMClientManager pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onStart() {
                registrationDialog = new ProgressDialog(new ContextThemeWrapper(LoginActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                registrationDialog.setMessage(getString(R.string.loading));
                registrationDialog.setIndeterminate(true);
                registrationDialog.setCancelable(false);
                registrationDialog.show();

            }

            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {

                if (registrationDialog != null && registrationDialog.isShowing()) {
                    registrationDialog.dismiss();
                }

                regId = registrationId;

                String username = mPrefs.getString("username", "");
                String password = mPrefs.getString("md5_password", "");

                if (!username.isEmpty() && !password.isEmpty() && !url.isEmpty()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loginUser(username, password, url, regId);
                }

            }

            @Override
            public void onFailure(String ex) {
                super.onFailure(ex);

                if (registrationDialog != null && registrationDialog.isShowing()) {
                    registrationDialog.dismiss();
                }

                String username = mPrefs.getString("username", "");
                String password = mPrefs.getString("md5_password", "");

                if (!username.isEmpty() && !password.isEmpty() && !url.isEmpty()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loginUser(username, password, url, regId);
                }

            }
        });

        Spinner languageSpinner = (Spinner) findViewById(R.id.language_spinner);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.language_selection));
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(mAdapter);
        // The stored index is restored without a change being recorded, because the listener below
        // compares against that same stored value.
        languageSpinner.setSelection(mPrefs.getInt("locale", 0));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The spinner reports its first selection when it is laid out. Because this equals
                // the stored value, that report does not recreate the activity, which avoids an
                // endless recreate loop. A real change is written with commit() so the new value
                // is saved before recreate() reruns onCreate.
                if (mPrefs.getInt("locale", 0) != i) {
                    mPrefs.edit().putInt("locale", i).commit();
                    LoginActivity.this.recreate();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // After finishing, System.exit(0) ends the whole process, not just this screen.
        super.onBackPressed();
        finish();
        System.exit(0);
    }

    /**
     * The locale index is sent with every request. The handler below makes the UI depend on which
     * path started the call.
     */
    private void loginUser(String user_id, String password, String url, String regId) {

        LoginRequestClient.login(this, url, user_id, password, regId, mPrefs.getInt("locale", 0), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                // Hides whichever indicator is showing, so the user can try again after a network
                // failure.
                loadingLayout.setVisibility(View.GONE);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(LoginActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // On success loadingLayout is left visible here. processResponse hides it on an
                // "ER" reply or a JSON error, and an "OK" reply finishes the activity.
                processResponse(s);

            }

            @Override
            public void onStart() {
                // A visible loadingLayout marks an automatic login. In that case no dialog is
                // shown, and only form logins get the cancelable dialog.
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    if (dialog == null) {
                        dialog = new ProgressDialog(new ContextThemeWrapper(LoginActivity.this, android.R.style.Theme_Holo_Light_Dialog));
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog cancels the request through
                                // LoginRequestClient, so neither success nor failure handling
                                // runs.
                                LoginRequestClient.cancel();
                            }
                        });
                    }
                    dialog.show();
                }
            }
        });

    }

    private void processResponse(String response) {

        // Parts are trimmed and empty ones dropped. For example, "OK%%abc%%{...}" becomes ["OK",
        // "abc", "{...}"]. A response with no parts, or one whose first part is neither "ER" nor
        // "OK", changes nothing.
        List<String> processedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        if (!processedResponse.isEmpty()) {

            if ("ER".equals(processedResponse.get(0))) {

                loadingLayout.setVisibility(View.GONE);

                // Util.getPayload's value is shown as the error message. Clearing the saved
                // credentials then stops the next launch from retrying them automatically.
                Toast.makeText(this, Util.getPayload(processedResponse), Toast.LENGTH_LONG).show();

                SharedPreferences.Editor mEditor = mPrefs.edit();
                mEditor.remove("username");
                mEditor.remove("md5_password");
                mEditor.remove("session_id");
                mEditor.remove("acc_id");
                mEditor.apply();

            } else if ("OK".equals(processedResponse.get(0))) {

                SharedPreferences.Editor mEditor = mPrefs.edit();

                // During automatic login the form fields are empty, so the credentials already
                // saved are kept rather than overwritten with blanks.
                if (!userIDText.getText().toString().isEmpty() && !passwordText.getText().toString().isEmpty() && !url.isEmpty()) {
                    mEditor.putString("username", userIDText.getText().toString());
                    mEditor.putString("md5_password", Util.md5(passwordText.getText().toString()));
                    // apply() here writes only the puts made so far. The same editor keeps
                    // collecting the later values until the final commit().
                    mEditor.putString("url", url).apply();
                }

                String sessionID = Util.getPayload(processedResponse);
                mEditor.putString("session_id", sessionID);
                // The session ID is saved before the JSON is parsed, so it persists even if
                // parsing fails below.
                mEditor.apply();

                // The JSON is expected as the third part. If it is missing, the empty string makes
                // new JSONObject throw, which leads to the catch block below.
                String JSONStr = processedResponse.size() > 2 ? processedResponse.get(2) : "";

                try {
                    ArrayList<Announcement> announcementList = new ArrayList<>();
                    JSONObject resObj = new JSONObject(JSONStr);
                    String accID = resObj.getString("acc_id");
                    mEditor.putString("acc_id", accID).apply();
                    JSONArray companyArr = resObj.getJSONArray("company");
                    for (int i = 0; i < companyArr.length(); i++) {
                        JSONObject annObj = companyArr.getJSONObject(i);
                        String msg_en = annObj.getString("msg_en");
                        String msg_zh = annObj.getString("msg_zh");
                        // Company announcements come before personal ones in the list. Each keeps
                        // both language texts and is tagged with its type.
                        Announcement mAnn = new Announcement(msg_en, msg_zh, Announcement.AnnouncementType.COMPANY);
                        announcementList.add(mAnn);
                    }

                    JSONArray personalArr = resObj.getJSONArray("personal");
                    for (int i = 0; i < personalArr.length(); i++) {
                        JSONObject annObj = personalArr.getJSONObject(i);
                        String msg_en = annObj.getString("msg_en");
                        String msg_zh = annObj.getString("msg_zh");
                        Announcement mAnn = new Announcement(msg_en, msg_zh, Announcement.AnnouncementType.PRIVATE);
                        announcementList.add(mAnn);
                    }

                    // The value is read as a string and its brackets are stripped before
                    // splitting. For example, "[1, 2,3]" becomes ["1", "2", "3"] after trimming
                    // and dropping empty entries.
                    String availMenuStr = resObj.getString("menu_available");
                    availMenuStr = availMenuStr.replace("[", "");
                    availMenuStr = availMenuStr.replace("]", "");
                    List<String> availMenuArr = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availMenuStr);
                    // Copied into an ArrayList because putStringArrayListExtra needs that type.
                    ArrayList<String> availMenuList = new ArrayList<>(availMenuArr);

                    // Only the exact value "M" marks the account as a customer, and any other
                    // account type stores false.
                    if (resObj.getString("acc_type").equals("M")) {
                        mEditor.putBoolean("is_customer", true);
                    } else {
                        mEditor.putBoolean("is_customer", false);
                    }

                    String packageStr = resObj.getString("package_rights");
                    packageStr = packageStr.replace("[", "");
                    packageStr = packageStr.replace("]", "");
                    // Unlike the menu split, entries here are not trimmed, so a flag is set only
                    // when an entry equals its digit exactly. For example, "[0,3]" gives ["0",
                    // "3"], which sets is_allow_sms and is_edit_mode to true and the other three
                    // flags to false.
                    List<String> packageArr = Splitter.on(",").splitToList(packageStr);

                    if (packageArr.contains("0")) {
                        mEditor.putBoolean("is_allow_sms", true);
                    }else{
                        mEditor.putBoolean("is_allow_sms", false);
                    }

                    if (packageArr.contains("1")) {
                        mEditor.putBoolean("allow_app_reminder", true);
                    }else{
                        mEditor.putBoolean("allow_app_reminder", false);
                    }

                    if (packageArr.contains("2")) {
                        mEditor.putBoolean("allow_sms_reminder", true);
                    }else{
                        mEditor.putBoolean("allow_sms_reminder", false);
                    }

                    if (packageArr.contains("3")) {
                        mEditor.putBoolean("is_edit_mode", true);
                    }else{
                        mEditor.putBoolean("is_edit_mode", false);
                    }

                    if (packageArr.contains("4")) {
                        mEditor.putBoolean("is_allow_chat", true);
                    }else{
                        mEditor.putBoolean("is_allow_chat", false);
                    }

                    // commit() writes every value collected since the last apply, including the
                    // feature flags, synchronously before the dashboard starts reading them.
                    mEditor.commit();

                    Intent dashboardIntent = new Intent(this, DashboardActivity.class);
                    dashboardIntent.putExtra("announcement", announcementList);
                    dashboardIntent.putStringArrayListExtra("available_menu", availMenuList);
                    // Notification data from the launch intent is handed on so the dashboard can
                    // act on it after login.
                    dashboardIntent.putExtra("pending_intent", pendingIntent);
                    dashboardIntent.putExtra("reminder_id", reminderId);
                    startActivity(dashboardIntent);
                    // Finishing removes the login screen from the back stack, so Back from the
                    // dashboard does not return here.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Hides the full-screen loader so the form can be used again. The session ID
                    // saved earlier stays in place.
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    private void showInputDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any earlier URL dialog with the same tag is removed in the same transaction, so only one
        // is shown at a time.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("input_dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        // Putting the transaction on the back stack lets Back dismiss the dialog and undo the
        // removal.
        ft.addToBackStack(null);

        // Create and show the dialog.
        InputURLDialogFragment newFragment = InputURLDialogFragment.newInstance(url);

        newFragment.setListener(new InputURLDialogFragment.DialogListener() {
            @Override
            public void onSaveBtnClicked(String inputValue) {
                // A saved value updates the field used by the login checks, the button label and
                // the stored "url" preference together, so the next launch restores it.
                url = inputValue;
                urlBtn.setText(url);
                mPrefs.edit().putString("url", inputValue).apply();
            }
        });

        newFragment.show(ft, "input_dialog");
    }
}
