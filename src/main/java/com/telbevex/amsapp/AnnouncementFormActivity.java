/*
 * Shows a one-field form for creating, editing or deleting a customer announcement. The session
 * token and server URL come from the package's private shared preferences, and the customer ID and
 * optional announcement ID come from the launching intent's extras. When an announcement ID is
 * present, the activity first loads that announcement, parses the reply into mAnnouncement and
 * fills the text field; save then edits it, and otherwise save adds a new one. Each request goes
 * through CustomerRequestClient with a TextHttpResponseHandler whose onStart shows the shared
 * progress dialog and whose callbacks dismiss it, and a 401 status on any failure hands control to
 * Util.restartApp.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telbevex.amsapp.model.Announcement;
import com.telbevex.amsapp.requestclient.CustomerRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementFormActivity extends AppCompatActivity {

    /**
     * The only input field: its text is sent as both message arguments of add and edit, and it is
     * filled from the loaded announcement's English message.
     */
    private EditText englishEdit;
    private String sessionToken;
    private String url;
    private String custId;
    /**
     * Null when the intent has no "ann_id" extra, which selects create mode: the delete button is
     * hidden and save always adds.
     */
    private String annId;
    /**
     * Shared by all four requests: each onStart replaces it with a new dialog, and the callbacks
     * dismiss it only while it is still showing, so a dialog the user already cancelled is not
     * dismissed again.
     */
    private ProgressDialog dialog;
    /**
     * Stays null until processResponse parses an "OK" reply with valid JSON, and save edits only
     * once it is set.
     */
    private Announcement mAnnouncement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_form);

        getSupportActionBar().setTitle(R.string.announcement_form);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences mPrefs = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are passed to the requests as they
        // are.
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        Bundle extras = getIntent().getExtras();
        // finish() does not return from onCreate, so without extras the views below are still set
        // up, with custId and annId left null.
        if (extras != null) {
            custId = extras.getString("cust_id");
            annId = extras.getString("ann_id");
        } else {
            finish();
        }

        englishEdit = (EditText) findViewById(R.id.english_edit);

        Button deleteBtn = (Button) findViewById(R.id.delete_btn);
        // The load starts here in onCreate, before either button can be pressed, and delete is
        // wired only when an announcement ID was given.
        if (annId != null) {
            getSingleAnnouncement(sessionToken, url, annId);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAnnouncement(sessionToken, url, annId);
                }
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
        }

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If loading did not produce mAnnouncement, for example after an "ER" reply or a
                // JSON error, save falls through to addAnnouncement even though annId is set. In
                // both branches the same text fills both message arguments, and the show-until
                // argument is an empty string.
                if (annId != null && mAnnouncement != null) {
                    editAnnouncement(sessionToken, url, annId, englishEdit.getText().toString(),
                            englishEdit.getText().toString(), "", custId);
                } else {
                    addAnnouncement(sessionToken, url, englishEdit.getText().toString(),
                            englishEdit.getText().toString(), "", custId);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen instead of navigating to a
            // declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a new announcement for custId. On success the form closes only when Util.getResult
     * returns an empty string for the reply; any other result is shown in an alert dialog and the
     * form stays open for another try.
     */
    private void addAnnouncement(String sessionToken, String url, String msgEn, String msgZh,
                                 String showUntil, String custId) {
        CustomerRequestClient.addAnnouncement(this, sessionToken, url, msgEn, msgZh,
                showUntil, custId, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(AnnouncementFormActivity.this,
                                getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT)
                                .show();
                        // The toast is shown before the 401 check, so the failure message appears
                        // even when the app is restarted.
                        if (statusCode == 401) {
                            Util.restartApp(AnnouncementFormActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String response = Util.getResult(responseString);
                        if (response.isEmpty()) {
                            finish();
                        } else {
                            Util.showAlertDialog(AnnouncementFormActivity.this, response);
                        }
                    }

                    @Override
                    public void onStart() {
                        dialog = new ProgressDialog(AnnouncementFormActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        // Cancelling the progress dialog, for example with the back key, passes
                        // the cancel on to CustomerRequestClient.cancel().
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                CustomerRequestClient.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Works like addAnnouncement but also sends annId so that the existing announcement is
     * targeted; success, failure and dialog handling are the same as for add.
     */
    private void editAnnouncement(String sessionToken, String url, String annId, String msgEn,
                                 String msgZh, String showUntil, String custId) {
        CustomerRequestClient.editAnnouncement(this, sessionToken, url, annId, msgEn, msgZh,
                showUntil, custId, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(AnnouncementFormActivity.this,
                                getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT)
                                .show();
                        if (statusCode == 401) {
                            Util.restartApp(AnnouncementFormActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String response = Util.getResult(responseString);
                        if (response.isEmpty()) {
                            finish();
                        } else {
                            Util.showAlertDialog(AnnouncementFormActivity.this, response);
                        }
                    }

                    @Override
                    public void onStart() {
                        dialog = new ProgressDialog(AnnouncementFormActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                CustomerRequestClient.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Any success closes the form without reading the reply body. A failure only dismisses the
     * dialog and shows no toast, unless a 401 restarts the app.
     */
    private void deleteAnnouncement(String sessionToken, String url, String annId) {
        CustomerRequestClient.deleteAnnouncement(this, sessionToken, url, annId,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (statusCode == 401) {
                            Util.restartApp(AnnouncementFormActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                    }

                    @Override
                    public void onStart() {
                        dialog = new ProgressDialog(AnnouncementFormActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                CustomerRequestClient.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Loads the announcement being edited. Its progress dialog is not cancelable, so the form
     * cannot be used until the reply arrives, and any non-401 failure closes the activity instead
     * of leaving an empty edit form.
     */
    private void getSingleAnnouncement(String sessionToken, String url, String announcementId) {
        CustomerRequestClient.getSingleAnnouncement(this, sessionToken, url, announcementId,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (statusCode == 401) {
                            Util.restartApp(AnnouncementFormActivity.this);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // On an "ER" reply processResponse only shows a toast and leaves
                        // mAnnouncement null, so the field stays empty and a later save adds a new
                        // announcement.
                        processResponse(responseString);
                        if (mAnnouncement != null) {
                            englishEdit.setText(mAnnouncement.getEnMsg());
                        }
                    }

                    @Override
                    public void onStart() {
                        dialog = new ProgressDialog(AnnouncementFormActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
    }

    // Response is "STATUS%%PAYLOAD", STATUS being "OK" (JSON payload) or "ER" (error message)
    private void processResponse(String response) {
        // Example: "OK %% {...} " splits into ["OK", "{...}"] because pieces are trimmed and empty
        // ones dropped. A reply of "" or "%%" gives an empty list, and then nothing happens.
        List<String> parsedResponse =
                Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        if (!parsedResponse.isEmpty()) {
            // A first part other than "ER" or "OK" is ignored without any message.
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(AnnouncementFormActivity.this, Util.getPayload(parsedResponse),
                        Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);
                try {
                    // All four keys are required: a missing one makes getString throw
                    // JSONException, which is only printed, so mAnnouncement keeps its previous
                    // value.
                    JSONObject announcement = new JSONObject(jsonString);
                    String id = announcement.getString("msg_id");
                    String enMsg = announcement.getString("msg_en");
                    String zhMsg = announcement.getString("msg_zh");
                    String date = announcement.getString("show_until");
                    mAnnouncement = new Announcement(id, enMsg, zhMsg, date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
