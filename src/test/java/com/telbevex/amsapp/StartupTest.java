/*
 * Robolectric tests that build LoginActivity, work it through its view ids and then check toasts,
 * stored preferences and button text. The click, type and waitForToast helpers and prefs come from
 * AppTestBase, and the assertions expect the activity to write the same preferences that prefs
 * reads.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher screen starts, checks its fields, keeps the server address and switches language. */
public class StartupTest extends AppTestBase {

    @Test
    public void loginRefusesEmptyUserIdAndPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.login_btn);
        // With both fields empty, only the user-id toast is expected, so the user-id check must
        // come before the password check.
        waitForToast(login.getString(R.string.user_id_cant_be_empty));

        type(login, R.id.user_text, "admin");
        click(login, R.id.login_btn);
        // With a user id but no password the second check fires, and neither refusal may start
        // another activity.
        waitForToast(login.getString(R.string.password_cant_be_empty));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void urlDialogSavesTheAddressAndShowsItOnTheButton() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.url_btn);
        // Idling the main looper runs the work the click posted, so the dialog fragment is in
        // place before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("input_dialog");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText("localhost:1234");
        dialog.getView().findViewById(R.id.save_btn).performClick();

        assertEquals("localhost:1234", prefs.getString("url", ""));
        assertEquals("localhost:1234", ((Button) login.findViewById(R.id.url_btn)).getText().toString());
    }

    @Test
    public void choosingChineseRecreatesTheScreenInChinese() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((Spinner) controller.get().findViewById(R.id.language_spinner)).setSelection(1);
        // Idling delivers the queued selection callback; after it the test expects index 1 to be
        // stored under "locale".
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, prefs.getInt("locale", 0));
        // A new activity is built instead of reading the controller's, so the check covers the
        // stored locale being applied when the screen starts.
        LoginActivity recreated = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登录", ((Button) recreated.findViewById(R.id.login_btn)).getText().toString());
    }
}
