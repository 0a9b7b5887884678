/*
 * Shows a form for creating, editing or deleting a reminder and sends the data to a server through
 * ReminderRequestClient. onCreate wires up the views and reads the session token and server url
 * from the app's private preferences. When the launching intent carries a rem_id,
 * getSingleReminder fetches that reminder, processResponse parses it into mReminder, the form is
 * filled from it, and readReminder then marks it read. The save button builds three time
 * parameters from the visible frequency panel, then calls addReminder if mReminder is null or
 * saveReminder if not. Every request shares the single dialog field for its progress indicator,
 * and a 401 reply restarts the app.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbevex.amsapp.dialog.DatePickerDialogFragment;
import com.telbevex.amsapp.model.Reminder;
import com.telbevex.amsapp.requestclient.ReminderRequestClient;
import com.telbevex.amsapp.util.Util;
import com.google.common.base.Splitter;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFormActivity extends AppCompatActivity {

    private EditText reminderNameView;
    private EditText remarkView;
    private EditText phoneView;
    /**
     * SMS option. It is hidden unless both SMS preferences are true, but its checked state is
     * still sent with every add or save.
     */
    private CheckBox reminderCheckbox;
    private CheckBox reminderAppCheckbox;
    /**
     * Positions 0, 1 and 2 are weekly, monthly and once. The type sent to the server is the
     * position plus one, so the list order built in onCreate must not change.
     */
    private Spinner freqSpinner;

    /**
     * Only one of the weekly, monthly and once panels is visible at a time; the frequency listener
     * switches between them.
     */
    private View weeklyLayout;
    private Spinner weeklyDaySpinner;
    private Spinner weeklyHourSpinner;
    private Spinner weeklyMinuteSpinner;

    private View monthlyLayout;
    private Spinner monthlyDaySpinner;
    private Spinner monthlyHourSpinner;
    private Spinner monthlyMinuteSpinner;

    private View onceLayout;
    /**
     * Holds the picked date as yyyy-MM-dd. For one-off reminders this text is sent directly as the
     * first time parameter.
     */
    private TextView onceDayBtn;
    private Spinner onceHourSpinner;
    private Spinner onceMinuteSpinner;

    private Button deleteBtn;

    /**
     * One progress dialog shared by every request. Each onStart replaces it with a new instance,
     * and each callback dismisses whichever instance is current.
     */
    private ProgressDialog dialog;

    /**
     * Taken from the rem_id extra. When it is non-empty, the delete button appears and deletes
     * this id.
     */
    private String remId;
    /**
     * Stays null until a fetched reminder parses successfully, and is cleared when a new intent
     * asks for another. While it is null, save takes the add path; once set, save takes the
     * update path with its id.
     */
    private Reminder mReminder;

    /**
     * Read from preferences in onCreate, with an empty string as the default, and passed to every
     * request this screen makes.
     */
    private String url;
    private String sessionToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_form);

        this.getSupportActionBar().setTitle(R.string.reminder_form);
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffacb7d3));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preferences are stored under the package name. They supply the credentials and the
        // feature flags that decide which reminder channels are offered.
        SharedPreferences mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        sessionToken = mPrefs.getString("session_id","");
        url = mPrefs.getString("url", "");

        Typeface robotoType = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        reminderNameView = (EditText) findViewById(R.id.name_edit);
        reminderNameView.setTypeface(robotoType);

        remarkView = (EditText) findViewById(R.id.remark_edit);
        remarkView.setTypeface(robotoType);

        phoneView = (EditText) findViewById(R.id.phone_edit);
        phoneView.setTypeface(robotoType);

        reminderCheckbox = (CheckBox) findViewById(R.id.reminder_checkbox);

        // The SMS checkbox needs both the is_allow_sms and allow_sms_reminder flags; either one
        // missing or false hides it.
        if (!mPrefs.getBoolean("is_allow_sms", false) || !mPrefs.getBoolean("allow_sms_reminder", false))
            reminderCheckbox.setVisibility(View.GONE);

        reminderAppCheckbox = (CheckBox) findViewById(R.id.reminder_app_checkbox);

        if (!mPrefs.getBoolean("allow_app_reminder", false))
            reminderAppCheckbox.setVisibility(View.GONE);

        freqSpinner = (Spinner) findViewById(R.id.frequency_spinner);

        // The order of these entries defines the frequency codes, so weekly sends 1, monthly sends
        // 2 and once sends 3.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.weekly));
        list.add(getString(R.string.monthly));
        list.add(getString(R.string.once));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        freqSpinner.setAdapter(dataAdapter);

        freqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the panel matching the chosen frequency and hides the other two, so the
                // save handler reads only the visible panel's spinners.
                switch (position) {
                    case 0:
                        weeklyLayout.setVisibility(View.VISIBLE);
                        monthlyLayout.setVisibility(View.GONE);
                        onceLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        weeklyLayout.setVisibility(View.GONE);
                        monthlyLayout.setVisibility(View.VISIBLE);
                        onceLayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        weeklyLayout.setVisibility(View.GONE);
                        monthlyLayout.setVisibility(View.GONE);
                        onceLayout.setVisibility(View.VISIBLE);

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        weeklyLayout = findViewById(R.id.weekly_layout);

        weeklyDaySpinner = (Spinner) findViewById(R.id.weekly_day);
        weeklyHourSpinner = (Spinner) findViewById(R.id.weekly_hour);
        weeklyMinuteSpinner = (Spinner) findViewById(R.id.weekly_minute);

        monthlyLayout = findViewById(R.id.monthly_layout);

        monthlyDaySpinner = (Spinner) findViewById(R.id.monthly_day);
        monthlyHourSpinner = (Spinner) findViewById(R.id.monthly_hour);
        monthlyMinuteSpinner = (Spinner) findViewById(R.id.monthly_minute);

        onceLayout = findViewById(R.id.once_layout);

        onceDayBtn = (TextView) findViewById(R.id.once_day);

        onceDayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current button text goes to the picker, so it can open on the date already
                // chosen.
                String currentDate = onceDayBtn.getText().toString();

                showOnceDayDatePicker(currentDate);
            }
        });

        onceHourSpinner = (Spinner) findViewById(R.id.once_hour);
        onceMinuteSpinner = (Spinner) findViewById(R.id.once_minute);

        Button saveBtn = (Button) findViewById(R.id.save_btn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the three time parameters from the panel that matches the selected
                // frequency. timeParam1 is the day or date, timeParam2 the hour and timeParam3 the
                // minute.
                int selectedFreq = freqSpinner.getSelectedItemPosition();

                String timeParam1 = null, timeParam2 = null, timeParam3 = null;

                switch (selectedFreq) {
                    case 0:
                        // The day position is shifted by one, so the first weekday entry is sent
                        // as 1. The hour is sent as its position, so the hour lists must start at
                        // 0 and be in order for position to equal hour.
                        timeParam1 = String.valueOf(weeklyDaySpinner.getSelectedItemPosition() + 1);
                        timeParam2 = String.valueOf(weeklyHourSpinner.getSelectedItemPosition());
                        // The minute is the selected item's text rather than its position. Minute
                        // lists can therefore hold any numeric labels.
                        timeParam3 = String.valueOf(weeklyMinuteSpinner.getSelectedItem());
                        break;
                    case 1:
                        // The monthly day is sent as its displayed text, unlike the weekly day,
                        // which is sent as its position plus one.
                        timeParam1 = String.valueOf(monthlyDaySpinner.getSelectedItem());
                        timeParam2 = String.valueOf(monthlyHourSpinner.getSelectedItemPosition());
                        timeParam3 = String.valueOf(monthlyMinuteSpinner.getSelectedItem());
                        break;
                    case 2:
                        timeParam1 = onceDayBtn.getText().toString();
                        // The literal text Date means no date was picked yet. It is sent as an
                        // empty string instead.
                        if (timeParam1.equals("Date"))
                            timeParam1 = "";
                        timeParam2 = String.valueOf(onceHourSpinner.getSelectedItemPosition());
                        timeParam3 = String.valueOf(onceMinuteSpinner.getSelectedItem());
                        break;
                    default:
                        break;
                }

                // Parsing and reformatting strips leading zeros, so a minute label of 05 is sent
                // as 5. A non-numeric or null value makes parseInt throw NumberFormatException.
                timeParam3 = String.valueOf(Integer.parseInt(timeParam3));

                // With no loaded reminder this creates a new one; otherwise it updates the loaded
                // reminder using its id.
                if (mReminder == null) {
                    addReminder(
                            sessionToken, url,
                            reminderNameView.getText().toString(),
                            String.valueOf(freqSpinner.getSelectedItemPosition() + 1),
                            timeParam1,
                            timeParam2,
                            timeParam3,
                            remarkView.getText().toString(),
                            reminderCheckbox.isChecked(),
                            reminderAppCheckbox.isChecked(),
                            phoneView.getText().toString()
                    );
                } else {
                    saveReminder(
                            sessionToken, url,
                            mReminder.getId(),
                            reminderNameView.getText().toString(),
                            String.valueOf(freqSpinner.getSelectedItemPosition() + 1),
                            timeParam1,
                            timeParam2,
                            timeParam3,
                            remarkView.getText().toString(),
                            reminderCheckbox.isChecked(),
                            reminderAppCheckbox.isChecked(),
                            phoneView.getText().toString()
                    );
                }
            }
        });

        deleteBtn = (Button) findViewById(R.id.delete_btn);

        // Delete starts hidden and appears only once a non-empty rem_id arrives.
        deleteBtn.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            remId = extras.getString("rem_id");

            // Called whenever extras exist, even if rem_id is missing. The response decides
            // whether the form is filled or closed.
            getSingleReminder(sessionToken, url, remId);

            if (remId != null && !remId.isEmpty()) {
                deleteBtn.setVisibility(View.VISIBLE);

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation first; only the positive button sends the delete
                        // request.
                        new AlertDialog.Builder(ReminderFormActivity.this)
                                .setTitle(getResources().getString(R.string.reminder))
                                .setMessage(getResources().getString(R.string.do_you_want_to_remove_reminder))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteReminder(sessionToken, url, remId);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                });
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            remId = extras.getString("rem_id");
            // The reminder loaded before is dropped, so only the new one fills the form.
            mReminder = null;

            getSingleReminder(sessionToken, url, remId);

            if (remId != null && !remId.isEmpty()) {
                deleteBtn.setVisibility(View.VISIBLE);

                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ReminderFormActivity.this)
                                .setTitle(getResources().getString(R.string.reminder))
                                .setMessage(getResources().getString(R.string.do_you_want_to_remove_reminder))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteReminder(sessionToken, url, remId);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                });
            }
        }
    }

    /**
     * Sends a new reminder with the form values. The handler shows a cancelable progress dialog
     * while the request runs and closes the form once the server confirms.
     */
    private void addReminder(
            final String sessionToken,
            final String url,
            final String name, final String type,
            final String timeParam1, final String timeParam2, final String timeParam3,
            String remarks, boolean isSmsReminder, boolean isAppReminder, String phoneToNotify) {
        ReminderRequestClient.addNewReminder(this,
                sessionToken,
                url,
                name,
                type,
                timeParam1,
                timeParam2,
                timeParam3,
                remarks,
                isSmsReminder, isAppReminder,
                phoneToNotify,
                new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(ReminderFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                // Cancelling the dialog also cancels the pending request through
                // ReminderRequestClient.cancel.
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        ReminderRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // An empty result from Util.getResult counts as success and closes the form. Any
                // other text is shown in an alert, and the form stays open so the user can correct
                // it.
                String response = Util.getResult(responseString);

                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(ReminderFormActivity.this, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // A 401 restarts the app, but the generic failure toast below is still shown
                // afterwards.
                if (statusCode == 401)
                    Util.restartApp(ReminderFormActivity.this);

                Toast.makeText(ReminderFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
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
     * Same flow as addReminder, with the reminder's id added so the server updates that record
     * instead of creating a new one.
     */
    private void saveReminder(final String sessionToken, final String url, final String id,
                              final String name, final String type,
                              final String timeParam1, final String timeParam2, final String timeParam3,
                              String remarks, boolean isSmsReminder, boolean isAppReminder, String phoneToNotify) {
        ReminderRequestClient.saveReminder(this,
                sessionToken,
                url,
                id,
                name,
                type,
                timeParam1,
                timeParam2,
                timeParam3,
                remarks,
                isSmsReminder, isAppReminder,
                phoneToNotify,
                new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(ReminderFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        ReminderRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                String response = Util.getResult(responseString);

                if (response.isEmpty()) {
                    finish();
                } else {
                    Util.showAlertDialog(ReminderFormActivity.this, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (statusCode == 401)
                    Util.restartApp(ReminderFormActivity.this);

                Toast.makeText(ReminderFormActivity.this, getString(R.string.cant_process_your_request), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes the reminder by id. Any successful response closes the form without its body being
     * read. On failure only a 401 is handled, and no toast is shown.
     */
    private void deleteReminder(final String sessionToken, String url, String remId) {
        ReminderRequestClient.deleteReminder(this, sessionToken, url, remId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(ReminderFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        ReminderRequestClient.cancel();
                    }
                });
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (statusCode == 401)
                    Util.restartApp(ReminderFormActivity.this);
            }
        });
    }

    /**
     * Marks the reminder as read on the server. It runs without a dialog and ignores the response,
     * and only a 401 failure has any effect.
     */
    private void readReminder(String sessionToken, String url, String remId) {
        ReminderRequestClient.setReminderAsRead(this, sessionToken, url, remId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == 401)
                    Util.restartApp(ReminderFormActivity.this);
            }
        });
    }

    /**
     * Loads one reminder and fills the form from it. It runs processResponse, then sets every
     * field for the reminder's type, then calls readReminder. If parsing yields no reminder, or
     * the load fails, the screen closes.
     */
    private void getSingleReminder(final String sessionToken, final String url, final String remId) {
        ReminderRequestClient.getSingleReminder(this, sessionToken, url, remId, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog = new ProgressDialog(ReminderFormActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so the user cannot reach the form before it is
                // filled or the request ends.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Sets mReminder only for a well-formed OK response. After an ER reply or invalid
                // JSON it stays null.
                processResponse(responseString);

                if (mReminder != null) {
                    reminderNameView.setText(mReminder.getName());
                    // Channel flags come as strings; only exactly 1 counts as enabled.
                    reminderCheckbox.setChecked(mReminder.getRemSms().equals("1"));
                    reminderAppCheckbox.setChecked(mReminder.getRemApps().equals("1"));
                    // Converts the type back to a spinner position. For example, type 2 gives
                    // position 1, which triggers the listener and shows the monthly panel.
                    freqSpinner.setSelection(Integer.parseInt(mReminder.getType()) - 1);

                    String[] minuteArrays = getResources().getStringArray(R.array.minute_array);

                    DecimalFormat formatter = new DecimalFormat("00");

                    switch (mReminder.getType()) {
                        case "1":
                            // Example: a stored weekday of 3 selects position 2, the inverse of
                            // the plus one applied on save.
                            weeklyDaySpinner.setSelection(Integer.parseInt(mReminder.getRemDayWeek1())-1);

                            // The time is stored as hour:minute. For example, 9:5 selects hour
                            // position 9 and looks up 05 in the minute_array resource. A minute
                            // missing from that array gives index -1, and any value that does not
                            // split into exactly two parts closes the form.
                            List<String> times = Splitter.on(":").splitToList(mReminder.getRemDayWeek2());

                            if (times.size() == 2) {
                                weeklyHourSpinner.setSelection(Integer.parseInt(times.get(0)));
                                String minute = formatter.format(Integer.parseInt(times.get(1)));
                                weeklyMinuteSpinner.setSelection(Arrays.asList(minuteArrays).indexOf(minute));
                            } else {
                                finish();
                            }
                            break;
                        case "2":
                            // The monthly day is restored as position day minus one. This assumes
                            // the monthly day list starts at 1 and increases by one per entry.
                            monthlyDaySpinner.setSelection(Integer.parseInt(mReminder.getRemDayMonth1())-1);

                            times = Splitter.on(":").splitToList(mReminder.getRemDayMonth2());

                            if (times.size() == 2) {
                                monthlyHourSpinner.setSelection(Integer.parseInt(times.get(0)));
                                String minute = formatter.format(Integer.parseInt(times.get(1)));
                                monthlyMinuteSpinner.setSelection(Arrays.asList(minuteArrays).indexOf(minute));
                            } else {
                                finish();
                            }
                            break;
                        case "3":
                            // rem_day_sel is read as seconds since the epoch, so it is multiplied
                            // by 1000 for milliseconds. It is shown in the Asia/Singapore zone, so
                            // the date printed does not depend on the device's zone.
                            DateTime date = new DateTime(Long.parseLong(mReminder.getRemDaySel()) * 1000).withZone(DateTimeZone.forID("Asia/Singapore"));

                            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
                            // Prints the same yyyy-MM-dd format the date picker writes, so a
                            // reloaded date is sent back in the form it arrived in.
                            onceDayBtn.setText(dtfOut.print(date));

                            times = Splitter.on(":").splitToList(mReminder.getRemDaySel2());

                            if (times.size() == 2) {
                                onceHourSpinner.setSelection(Integer.parseInt(times.get(0)));
                                String minute = formatter.format(Integer.parseInt(times.get(1)));
                                onceMinuteSpinner.setSelection(Arrays.asList(minuteArrays).indexOf(minute));
                            } else {
                                finish();
                            }

                            break;
                        default:
                            break;
                    }

                    // Phone and remarks are filled for every type, after the type-specific fields.
                    phoneView.setText(mReminder.getRemPhone());
                    remarkView.setText(mReminder.getRemarks());

                    // The reminder is marked read only after its fields are successfully placed in
                    // the form.
                    readReminder(sessionToken, url, remId);
                } else {
                    // A null reminder here means the reply was ER or could not be parsed. The user
                    // is told and the screen closes.
                    Toast.makeText(ReminderFormActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Apart from a 401, a failed load is told like a bad reply and closes the form,
                // which would otherwise save a new reminder.
                if (statusCode == 401)
                    Util.restartApp(ReminderFormActivity.this);
                else {
                    Toast.makeText(ReminderFormActivity.this, getString(R.string.failed_to_retrieve_information), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Parses a reply of the form STATUS%%payload. For ER the payload is a message shown in a
     * toast; for OK it is a JSON object that becomes mReminder.
     */
    private void processResponse(String response) {
        // Example: OK%%{...} splits into OK and the JSON text. Empty pieces are dropped and each
        // piece is trimmed, so extra separators or surrounding spaces do not change the result.
        List<String> parsedResponse = Splitter.on("%%").omitEmptyStrings().trimResults().splitToList(response);

        if (!parsedResponse.isEmpty()) {
            if (parsedResponse.get(0).equals("ER")) {
                Toast.makeText(this, Util.getPayload(parsedResponse), Toast.LENGTH_SHORT).show();
            } else if (parsedResponse.get(0).equals("OK")) {
                String jsonString = Util.getPayload(parsedResponse);

                try {
                    // Every key below is required. getString throws JSONException on a missing
                    // key, and the catch then leaves mReminder unchanged.
                    JSONObject obj = new JSONObject(jsonString);

                    String id = obj.getString("rem_id");
                    String remName = obj.getString("rem_name");
                    String remType = obj.getString("rem_type");
                    String remDayWeek1 = obj.getString("rem_day_week1");
                    String remDayWeek2 = obj.getString("rem_day_week2");
                    String remDayMonth1 = obj.getString("rem_day_month1");
                    String remDayMonth2 = obj.getString("rem_day_month2");
                    String remDaySel = obj.getString("rem_day_sel");
                    String remDaySel2 = obj.getString("rem_day_sel2");
                    String remRemarks = obj.getString("rem_remarks");
                    String remSms = obj.getString("rem_sms");
                    String remApps = obj.getString("rem_apps");
                    String remPhone = obj.getString("rem_phone");

                    // Every value stays a string. Callers parse the numeric ones, such as type,
                    // day and the seconds value.
                    mReminder = new Reminder(id, remName, remType, remDayWeek1, remDayWeek2, remDayMonth1, remDayMonth2, remDaySel, remDaySel2, remRemarks, remSms, remApps, remPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Opens the date picker dialog seeded with the current button text. A picked date is written
     * back to the button as yyyy-MM-dd.
     */
    private void showOnceDayDatePicker(String date) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removes any picker still registered under the same tag, so repeated taps never stack two
        // dialogs.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("date_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets the back key dismiss the picker by
        // popping it.
        ft.addToBackStack(null);

        DatePickerDialogFragment newFragment = DatePickerDialogFragment.newInstance(date);
        newFragment.setListener(new DatePickerDialogFragment.DatePickerListener() {
            // Each part is zero-padded to two digits. For example, month 0 and day 7 become
            // -01-07, matching the format printed when a stored date is reloaded.
            @Override
            public void setOnDatePicked(int year, int month, int day) {
                // month arrives zero-based
                onceDayBtn.setText(year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day));
            }
        });

        // Shows the fragment under the tag used in the lookup above, which keeps later taps able
        // to find and replace it.
        newFragment.show(ft, "date_dialog");
    }

}
