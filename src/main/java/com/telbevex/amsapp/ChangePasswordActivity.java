/*
 * Lets a logged-in user change their password, reading the session token and server URL from the
 * package's private shared preferences and sending the user to LoginActivity if either is empty.
 * Pressing save runs validateNewPassword, and only when it passes are the old and new passwords
 * hashed with Util.md5 and sent through LoginRequestClient.changePassword. A successful reply goes
 * to processResponse, which on "OK" stores the new hash under "md5_password" and closes the
 * screen. The progress dialog field is created in the request's onStart and dismissed in both
 * callbacks.
 */
package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText newPasswordText2;
    private String sessionToken;
    private String url;
    private ProgressDialog dialog;
    /**
     * Kept as a field because processResponse writes the new password hash back to it after a
     * successful change.
     */
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setTitle(getString(R.string.change_password));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFACB7D3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        // goBackToLoginPage finishes this activity, but onCreate still continues and sets up the
        // views below.
        if (sessionToken.isEmpty() || url.isEmpty()) {
            goBackToLoginPage();
        }

        // The font is loaded from the app's assets on each creation and applied to all three
        // password fields.
        Typeface robotoType = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        oldPasswordText = (EditText) findViewById(R.id.old_pass_text);
        oldPasswordText.setTypeface(robotoType);
        newPasswordText = (EditText) findViewById(R.id.new_pass_1_text);
        newPasswordText.setTypeface(robotoType);
        newPasswordText2 = (EditText) findViewById(R.id.new_pass_2_text);
        newPasswordText2.setTypeface(robotoType);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only MD5 digests of the field text are passed to the request; the plain
                // passwords are not sent from here.
                if (validateNewPassword()) {
                    changePassword(sessionToken, url, Util.md5(oldPasswordText.getText().toString()),
                            Util.md5(newPasswordText.getText().toString()));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks in this order and stops at the first problem, showing one toast: empty old password,
     * then either new field empty, then a mismatch. For example old "a", new "b" and repeat "c"
     * pass the first two checks and fail on the mismatch. The new password is not compared with
     * the old one and has no length rule.
     */
    private boolean validateNewPassword() {
        if (oldPasswordText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.old_password_cant_be_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (newPasswordText.getText().toString().isEmpty() ||
                newPasswordText2.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.new_password_cant_be_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!newPasswordText.getText().toString().equals(
                newPasswordText2.getText().toString())) {
            Toast.makeText(this, R.string.new_passwords_are_not_the_same,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void changePassword(String sessionToken, String url, String oldPassword,
                                String newPassword) {
        LoginRequestClient.changePassword(this, sessionToken, url, oldPassword, newPassword,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Every failure shows the toast; a 401 then also triggers Util.restartApp.
                        Toast.makeText(ChangePasswordActivity.this,
                                getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
                        if (statusCode == 401) {
                            Util.restartApp(ChangePasswordActivity.this);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Only successful HTTP replies reach processResponse, and the dialog is
                        // dismissed first so its toast is not hidden behind the dialog.
                        processResponse(responseString);
                    }

                    @Override
                    public void onStart() {
                        dialog = new ProgressDialog(ChangePasswordActivity.this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                        // Cancelling the progress dialog passes the cancel on to
                        // LoginRequestClient.cancel().
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                LoginRequestClient.cancel();
                            }
                        });
                        dialog.show();
                    }
                });
    }

    /**
     * Called when the session ID or URL is missing
     * */
    private void goBackToLoginPage() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    // Response is "STATUS%%PAYLOAD", STATUS being "OK" or "ER" (followed by an error message)
    private void processResponse(String response) {
        List<String> parsedResponse =
                Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);
        // An "ER" reply shows the server's message and keeps the screen open so the user can
        // correct the input; any other status is ignored.
        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(ChangePasswordActivity.this, Util.getPayload(parsedResponse),
                        Toast.LENGTH_LONG).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                Toast.makeText(ChangePasswordActivity.this,
                        getString(R.string.request_successful), Toast.LENGTH_LONG).show();
                // The hash is taken again from the new-password field as it reads when the reply
                // arrives, and it replaces the stored "md5_password" value before the screen
                // closes.
                mPrefs.edit().putString("md5_password", Util.md5(newPasswordText.getText().toString()))
                        .apply();
                finish();
            }
        }
    }
}
