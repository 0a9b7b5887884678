/*
 * Covers logging in by hand and from saved credentials, the dashboard's menu cells, announcements
 * and unread badges, logging out, changing the password and the contact screen, under Robolectric.
 * Tests seed or change store accounts and shared preferences, then drive the login screen or
 * dashboard through the base class helpers. They read back preferences, toasts, started intents
 * and the store's sessions. The last test calls LoginRequestClient directly with a
 * TextHttpResponseHandler that records each reply body, and it clears the record between requests.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.telbevex.amsapp.requestclient.LoginRequestClient;
import com.telbevex.amsapp.util.Util;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in by hand and automatically, the dashboard, logging out, the password and contact screens. */
public class LoginDashboardTest extends AppTestBase {

    /**
     * A successful login keeps these in preferences: the username, the MD5 of the password, a
     * session id that the store maps back to account 1, the account id and the rights flags.
     */
    @Test
    public void manualLoginStoresTheSessionAndRights() {
        login("admin", "admin123");
        assertEquals("admin", prefs.getString("username", ""));
        assertEquals(Util.md5("admin123"), prefs.getString("md5_password", ""));
        assertEquals(store.accounts.get(1), store.sessionAccount(prefs.getString("session_id", "")));
        assertEquals("1", prefs.getString("acc_id", ""));
        assertTrue(prefs.getBoolean("is_edit_mode", false));
        assertTrue(prefs.getBoolean("is_allow_sms", false));
        assertFalse(prefs.getBoolean("is_customer", true));
    }

    @Test
    public void aSiteAddressWithPlainHttpIsReachedOverHttps() {
        prefs.edit().putString("url", "http://" + prefs.getString("url", "")).commit();
        login("admin", "admin123");
        waitFor("unread counts", () -> badgeCount() >= 0);
    }

    /**
     * Stale saved credentials are tried when the screen is set up, which gives the first refusal
     * toast and hides the loading layout. A manual wrong password then gives a second toast,
     * starts nothing and removes both saved keys.
     */
    @Test
    public void wrongPasswordShowsTheServerMessageAndForgetsSavedCredentials() {
        prefs.edit().putString("username", "admin").putString("md5_password", "stale").commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        waitForToast("Invalid user ID or password");
        assertEquals(View.GONE, login.findViewById(R.id.loading_layout).getVisibility());

        type(login, R.id.user_text, "admin");
        type(login, R.id.password_text, "wrong");
        click(login, R.id.login_btn);
        waitFor("second refusal", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid user ID or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.contains("username") || prefs.contains("md5_password"));
    }

    @Test
    public void savedCredentialsLogInAutomatically() {
        // A saved MD5 that matches ali's password is enough for setup to continue to the
        // dashboard, and ali is flagged as a customer.
        prefs.edit().putString("username", "ali").putString("md5_password", Util.md5("ali123")).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        next(login, DashboardActivity.class);
        assertTrue(prefs.getBoolean("is_customer", false));
    }

    @Test
    public void dashboardShowsExactlyTheMenuCodesWithTheirLabels() {
        // Of these codes, 0 and 1 produce no cell, while 2, 10 and 13 show as Currency, Contra and
        // Today's Process, in that order.
        store.accounts.get(2).menu = "0,1,2,10,13";
        DashboardActivity dashboard = login("viewer", "viewer123");
        StaggeredGridView grid = (StaggeredGridView) dashboard.findViewById(R.id.grid_view);
        ListAdapter adapter = grid.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, grid);
            labels.add(((TextView) cell.findViewById(R.id.text_view)).getText().toString());
        }
        assertEquals("[Currency, Contra, Today's Process]", labels.toString());
    }

    @Test
    public void aSingleMenuCodeShowsTheCustomerReportButton() {
        // With 8 as the single code besides 0 and 1, the grid is hidden in favour of the customer
        // layout, whose button starts the customer report.
        store.accounts.get(10).menu = "0,1,8";
        DashboardActivity dashboard = login("ali", "ali123");
        assertEquals(View.GONE, dashboard.findViewById(R.id.grid_view).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.customer_layout).getVisibility());
        click(dashboard, R.id.customer_report_btn);
        assertEquals(CustomerReportActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void announcementsScrollOnTheDashboardAndMoreShowsBothLists() {
        DashboardActivity dashboard = login("ali", "ali123");
        String text = ((TextView) dashboard.findViewById(R.id.announcement_text)).getText().toString();
        assertTrue(text, text.contains("Welcome to AMS.") && text.contains("Your monthly statement is ready."));

        // More opens a screen listing ali's two company announcements and one personal
        // announcement.
        click(dashboard, R.id.more_message);
        ShowAnnouncementActivity all = next(dashboard, ShowAnnouncementActivity.class);
        ListView company = (ListView) all.findViewById(R.id.company_list_view);
        ListView personal = (ListView) all.findViewById(R.id.personal_list_view);
        waitFor("both lists", () -> company.getAdapter() != null && personal.getAdapter() != null);
        assertEquals(2, company.getAdapter().getCount());
        assertEquals(1, personal.getAdapter().getCount());
    }

    @Test
    public void unreadCountsShowOnTheCellsAndTheLauncherBadge() {
        // Pointing chat 1 at account 1 gives admin an unread chat, so the chat cell shows a count.
        store.chats.get(1).toId = 1;
        DashboardActivity dashboard = login("admin", "admin123");
        StaggeredGridView grid = (StaggeredGridView) dashboard.findViewById(R.id.grid_view);
        waitFor("badge 2", () -> badgeCount() == 2);
        // codes 2 (currency) and 3 (reminder) come first; 12 (chat) is tenth
        assertEquals("1", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.count_view)).getText().toString());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(10, null, grid).findViewById(R.id.count_view).getVisibility());
    }

    @Test
    public void logoutClosesTheSessionAndReturnsToLogin() {
        // Logout ends the session in the store and removes the session id and rights flags from
        // preferences before returning to login.
        DashboardActivity dashboard = login("admin", "admin123");
        String sid = prefs.getString("session_id", "");
        click(dashboard, R.id.logout_btn);
        next(dashboard, LoginActivity.class);
        assertNull(store.sessionAccount(sid));
        assertFalse(prefs.contains("session_id"));
        assertFalse(prefs.contains("is_allow_sms"));
        assertFalse(prefs.contains("is_edit_mode"));
    }

    @Test
    public void changePasswordChecksItsFieldsThenTheOldPassword() {
        // The checks come in order: empty old password, empty new password, then mismatched new
        // passwords, each refused by a toast. The server's old-password check follows, and a
        // successful save updates the saved MD5 and finishes the screen.
        DashboardActivity dashboard = login("admin", "admin123");
        click(dashboard, R.id.change_btn);
        ChangePasswordActivity change = next(dashboard, ChangePasswordActivity.class);

        click(change, R.id.save_btn);
        waitForToast(change.getString(R.string.old_password_cant_be_empty));
        type(change, R.id.old_pass_text, "nope");
        click(change, R.id.save_btn);
        waitForToast(change.getString(R.string.new_password_cant_be_empty));
        type(change, R.id.new_pass_1_text, "secret1");
        type(change, R.id.new_pass_2_text, "secret2");
        click(change, R.id.save_btn);
        waitForToast(change.getString(R.string.new_passwords_are_not_the_same));

        type(change, R.id.new_pass_2_text, "secret1");
        click(change, R.id.save_btn);
        waitForToast("The old password is not correct");

        type(change, R.id.old_pass_text, "admin123");
        click(change, R.id.save_btn);
        waitForToast(change.getString(R.string.request_successful));
        assertTrue(change.isFinishing());
        assertEquals(Util.md5("secret1"), prefs.getString("md5_password", ""));

        // Afterwards the new password logs in and the old one is refused.
        login("admin", "secret1");
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        type(again, R.id.user_text, "admin");
        type(again, R.id.password_text, "admin123");
        click(again, R.id.login_btn);
        waitForToast("Invalid user ID or password");
    }

    @Test
    public void contactUsOpensFromTheLoginScreen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.contact_btn);
        ContactUsActivity contact = next(login, ContactUsActivity.class);
        assertEquals(contact.getString(R.string.contact_us), contact.getSupportActionBar().getTitle());
    }

    @Test
    public void showFullNameIsStoredPerAccount() {
        // Switching admin to full names shows up in admin's own user data as showfullname 1, while
        // account 2 keeps 0.
        login("admin", "admin123");
        String sid = prefs.getString("session_id", "");
        String url = prefs.getString("url", "");
        String[] reply = new String[1];
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                reply[0] = body;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                reply[0] = "failed " + status;
            }
        };
        LoginRequestClient.switchNameView(RuntimeEnvironment.getApplication(), sid, url, true, handler);
        waitFor("switch", () -> reply[0] != null);
        // Cleared so that the next wait needs the second reply rather than the first.
        reply[0] = null;
        LoginRequestClient.getUserData(RuntimeEnvironment.getApplication(), sid, url, handler);
        waitFor("user data", () -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"showfullname\":\"1\""));
        assertEquals("0", store.accounts.get(2).showFullName);
    }
}
