package com.telbevex.amsapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.adapter.DashboardAdapter;
import com.telbevex.amsapp.model.Announcement;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.requestclient.MessagingRequestClient;
import com.telbevex.amsapp.requestclient.ReminderRequestClient;
import com.telbevex.amsapp.util.Util;
import com.etsy.android.grid.StaggeredGridView;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.Header;

public class DashboardActivity extends AppCompatActivity
{
    private SharedPreferences mPrefs;
    private String sessionToken;
    private String url;
    private ProgressDialog dialog;
    private String pendingIntent = "";
    private String reminderId = "0";
    private DashboardAdapter mAdapter;

    private int chatCount, reminderCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Get shared preferences
        mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // get session id and url
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");
        boolean isCustomer = mPrefs.getBoolean("is_customer", false);

        // if session id or url is invalid
        if (sessionToken.isEmpty() || url.isEmpty())
        {
            goBackToLoginPage();
        }

        // get announcements
        ArrayList<Announcement> announcementList = (ArrayList<Announcement>) getIntent().getSerializableExtra("announcement");

        // scrolling text view
        CustomVMarqueeTextView announcementText = (CustomVMarqueeTextView) findViewById(R.id.announcement_text);

        // collect announcement messages
        ArrayList<String> announcementString = new ArrayList<>();
        for (Announcement ann : announcementList)
        {
            announcementString.add(ann.getEnMsg());
        }

        // join the announcements with line breaks
        String announcement = Joiner.on("\r\n\r\n").join(announcementString);

        // put announcement to text view
        announcementText.setText(announcement);

        // set marquee scrolling speed
        announcementText.setMarqueeSpeed(25);

        // start scrolling
        announcementText.startMarquee();

        // logout button
        Button logoutBtn = (Button) findViewById(R.id.logout_btn);

        // logout button on click listener
        logoutBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logoutUser(sessionToken, url);
            }
        });

        // change password button
        Button changeBtn = (Button) findViewById(R.id.change_btn);

        // change password button on click
        changeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // open change password page
                Intent changePasswordIntent = new Intent(DashboardActivity.this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
            }
        });

        // get pending intent
        pendingIntent =  getIntent().getStringExtra("pending_intent");

        // get available menu
        ArrayList<String> menuAvailability = getIntent().getStringArrayListExtra("available_menu");

        if (menuAvailability.contains("0"))
        {
            // remove menu 0. we don't need this anymore.
            menuAvailability.remove("0");
        }
        else
        {
            // without menu 0 the user is treated as disabled, so close this page
            finish();
        }

        // if change password is not enabled, disable it
        if (menuAvailability.contains("1"))
        {
            // remove menu 1. we don't need this anymore.
            menuAvailability.remove("1");
        }
        else
        {
            // is change password not allowed? disable change password button
            changeBtn.setEnabled(false);
        }

        // company menu
        StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.grid_view);
        if (menuAvailability.size() > 1)
        {
            // if found more than one menu, show regular menu
            mAdapter = new DashboardAdapter(this, menuAvailability, isCustomer);
            gridView.setAdapter(mAdapter);
        }
        else
        {
            // otherwise show customer menu; the adapter still routes a reminder or chat
            // notification below and in onNewIntent
            mAdapter = new DashboardAdapter(this, menuAvailability, isCustomer);
            gridView.setVisibility(View.GONE);

            // show customer layout
            findViewById(R.id.customer_layout).setVisibility(View.VISIBLE);

            // customer profile report btn
            findViewById(R.id.customer_report_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // open customer report page
                    Intent custReportIntent = new Intent(DashboardActivity.this, CustomerReportActivity.class);
                    startActivity(custReportIntent);
                }
            });
        }

        TextView moreMsg = (TextView) findViewById(R.id.more_message);
        moreMsg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent annIntent = new Intent(DashboardActivity.this, ShowAnnouncementActivity.class);
                startActivity(annIntent);
            }
        });

        if (pendingIntent.equals("reminder"))
        {
            // get reminder id
            reminderId = getIntent().getStringExtra("reminder_id");

            // go to reminder page
            mAdapter.goToReminder(reminderId);

            // reset pending intent
            pendingIntent = "";
        }
        else if (pendingIntent.equals("chat"))
        {
            // go to chat page
            mAdapter.goToChat();

            // reset pending intent
            pendingIntent = "";
        }
    }

    @Override
    public void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);

        // get session id and url
        sessionToken = mPrefs.getString("session_id", "");
        url = mPrefs.getString("url", "");

        // get pending intent
        pendingIntent =  intent.getStringExtra("pending_intent");

        if (pendingIntent.equals("reminder"))
        {
            // get reminder id
            reminderId = intent.getStringExtra("reminder_id");

            // go to reminder page
            mAdapter.goToReminder(reminderId);

            // reset pending intent
            pendingIntent = "";
        }
        else if (pendingIntent.equals("chat"))
        {
            // go to chat page
            mAdapter.goToChat();

            // reset pending intent
            pendingIntent = "";
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getChatCount();
        getReminderCount();
    }

    private void getChatCount()
    {
        MessagingRequestClient.getChatCount(this, sessionToken, url, new TextHttpResponseHandler()
        {
            @Override
            public void onStart ()
            {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                try {
                    // convert response to list
                    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

                    // check if parsed response list is not empty and parsed response header == OK
                    if (!parsedResponse.isEmpty() && parsedResponse.get(0).equals("OK"))
                    {
                        // second response contains chat count
                        chatCount = Integer.parseInt(Util.getPayload(parsedResponse));

                        // set icon badge
                        setIconBadge();

                        if (mAdapter != null)
                        {
                            mAdapter.setChatCount(chatCount);
                        }
                    }
                }
                catch (Exception e)
                {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if (statusCode == 401)
                {
                    // need to confirm session, so restart app and redirect to login page
                    Util.restartApp(DashboardActivity.this);
                }
            }
        });
    }

    private void setIconBadge()
    {
        // if there is no new reminder or chat message, remove already existing notification icon badge (if any)
        // else set icon badge to new reminder + chat count
        if (chatCount + reminderCount <= 0)
        {
            ShortcutBadger.with(getApplicationContext()).remove();
        }
        else
        {
            ShortcutBadger.with(getApplicationContext()).count(chatCount + reminderCount);
        }
    }

    private void getReminderCount()
    {
        ReminderRequestClient.getUnreadReminder(this, sessionToken, url, new TextHttpResponseHandler()
        {
            @Override
            public void onStart ()
            {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                try {
                    // convert response to list
                    List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(responseString);

                    // check if parsed response list is not empty and parsed response header == OK
                    if (!parsedResponse.isEmpty() && parsedResponse.get(0).equals("OK"))
                    {
                        // get reminder count
                        // second response contains reminder count
                        reminderCount = Integer.parseInt(Util.getPayload(parsedResponse));

                        // set icon badge
                        setIconBadge();

                        if (mAdapter != null)
                        {
                            mAdapter.setReminderCount(reminderCount);
                        }
                    }
                }
                catch (Exception e)
                {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if (statusCode == 401)
                {
                    // need to confirm session, so restart app and redirect to login page
                    Util.restartApp(DashboardActivity.this);
                }
            }
        });
    }

    private void goBackToLoginPage()
    {
        Intent loginIntent = new Intent(DashboardActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private void logoutUser(String sessionToken, String url)
    {
        LoginRequestClient.logout(this, sessionToken, url, new TextHttpResponseHandler()
        {
            @Override
            public void onStart ()
            {
                // called before request is started
                dialog = new ProgressDialog(DashboardActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        LoginRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // if dialog is not null and if there is a dialog running, dismiss the dialog
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                // logout success, clear the saved login data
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

                goBackToLoginPage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // if dialog is not null and if there is a dialog running, dismiss the dialog
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                if (statusCode == 401)
                {
                    // need to confirm session, so restart app and redirect to login page
                    Util.restartApp(DashboardActivity.this);
                }

                Toast.makeText(DashboardActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
