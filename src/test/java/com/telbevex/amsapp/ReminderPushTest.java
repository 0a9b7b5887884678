/*
 * Drives the reminder screens and the push handler through Robolectric against a backend store
 * that the tests can edit directly. Most tests log in, open menu "3" to reach ReminderActivity and
 * wait for the list's adapter to fill. They then move into ReminderFormActivity and check both the
 * widgets and the store's Reminder objects. Store edits made before login or before a refresh are
 * what the screens are expected to load. The push tests start GcmMessageHandler with an Intent of
 * string extras, then follow the notification's saved tap intent through LoginActivity's automatic
 * login to the dashboard and onward.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Store;

import com.etsy.android.grid.StaggeredGridView;
import com.telbevex.amsapp.dialog.DatePickerDialogFragment;
import com.telbevex.amsapp.util.Util;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reminders list and form, the unread count, and push messages that lead to a reminder or the chat. */
public class ReminderPushTest extends AppTestBase {

    @Test
    public void listShowsTheUsersRemindersWithUnreadOnesTintedAndRefreshes() {
        // The two fixture reminders load in the store's order. Row 0 is unread and gets the first
        // background colour; row 1 is read and gets the second.
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 2);
        assertEquals("Settle accounts - Monday 09:30", rowText(list, 0));
        assertEquals("Monthly report - Day 1 10:00", rowText(list, 1));
        assertEquals(0x80E95C4E, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        assertEquals(0x00FFFFFF, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_btn).getVisibility());

        // This reminder is added after the list loaded, so only the swipe refresh can make it
        // show. Type 3 with a dated day renders the date itself, "2030-02-01 08:15".
        addReminder(801, 1, 3, "2030-02-01");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        pullToRefresh(swipe);
        rows(list, 3);
        assertEquals("Pay rent - 2030-02-01 08:15", rowText(list, 2));
    }

    @Test
    public void outsideEditModeTheListIsReadOnly() {
        // Added before login so the first load includes it; owner 2 with type 1 and day "5" is
        // expected to show as "Friday 08:15".
        addReminder(802, 2, 1, "5");
        ReminderActivity list = openMenu(login("viewer", "viewer123"), "3", ReminderActivity.class);
        rows(list, 1);
        assertEquals("Pay rent - Friday 08:15", rowText(list, 0));
        assertEquals(View.GONE, list.findViewById(R.id.add_btn).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.pencil_view).getVisibility());
        // With the row read-only, a click must start no activity at all.
        row(list, 0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void addingAOnceReminderSavesItAndListsIt() {
        // Account 1's rights are changed before login. With them the form hides reminder_checkbox
        // and shows reminder_app_checkbox, and saved.sms below stays false.
        store.accounts.get(1).rights = "0,1,3";
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 2);
        click(list, R.id.add_btn);
        ReminderFormActivity form = next(list, ReminderFormActivity.class);
        assertEquals(View.GONE, form.findViewById(R.id.reminder_checkbox).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.reminder_app_checkbox).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.delete_btn).getVisibility());

        type(form, R.id.name_edit, "Renew licence");
        spinner(form, R.id.frequency_spinner).setSelection(2);
        click(form, R.id.once_day);
        // Runs the main looper's pending work so the date dialog fragment has been added before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialogFragment) form.getSupportFragmentManager().findFragmentByTag("date_dialog"))
                .onDateSet(null, 2030, 0, 15);
        // Hour position 7 is saved as hour 7 and minute position 5 as minute 5, which the list
        // later prints as "07:05".
        spinner(form, R.id.once_hour).setSelection(7);
        spinner(form, R.id.once_minute).setSelection(5);
        ((CheckBox) form.findViewById(R.id.reminder_app_checkbox)).setChecked(true);
        type(form, R.id.phone_edit, "5550100");
        type(form, R.id.remark_edit, "Bring the form");
        click(form, R.id.save_btn);
        // The save is asynchronous; the store is only checked once the form is finishing.
        waitFor("form closed", form::isFinishing);

        Store.Reminder saved = find("Renew licence");
        // Frequency position 2 is saved as type 3, the same type addReminder uses for dated
        // reminders.
        assertEquals(3, saved.type);
        assertEquals("2030-01-15", saved.day);
        assertEquals(7, saved.hour);
        assertEquals(5, saved.minute);
        assertTrue(saved.apps);
        assertFalse(saved.sms);
        assertEquals("5550100", saved.phone);
        assertEquals("Bring the form", saved.remarks);

        // Calls onResume directly, as when the form closes; the list is expected to reload there
        // and gain a third row.
        resume(list);
        rows(list, 3);
        assertEquals("Renew licence - 2030-01-15 07:05", rowText(list, 2));
    }

    @Test
    public void aWeeklyRemindersDayAndTimeReadBackAsSaved() {
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 2);
        click(list, R.id.add_btn);
        ReminderFormActivity form = next(list, ReminderFormActivity.class);
        type(form, R.id.name_edit, "Call supplier");
        // Weekly day position 2 prints as "Wednesday". With the frequency spinner left alone,
        // reading the reminder back selects frequency position 0.
        spinner(form, R.id.weekly_day).setSelection(2);
        spinner(form, R.id.weekly_hour).setSelection(14);
        spinner(form, R.id.weekly_minute).setSelection(5);
        click(form, R.id.save_btn);
        waitFor("form closed", form::isFinishing);

        resume(list);
        rows(list, 3);
        assertEquals("Call supplier - Wednesday 14:05", rowText(list, 2));
        row(list, 2).performClick();
        ReminderFormActivity again = loaded(next(list, ReminderFormActivity.class));
        assertEquals("Call supplier", text(again, R.id.name_edit));
        assertEquals(0, spinner(again, R.id.frequency_spinner).getSelectedItemPosition());
        assertEquals(2, spinner(again, R.id.weekly_day).getSelectedItemPosition());
        assertEquals(14, spinner(again, R.id.weekly_hour).getSelectedItemPosition());
        // The minute spinner's items are two-digit strings, so position 5 reads back as "05".
        assertEquals("05", spinner(again, R.id.weekly_minute).getSelectedItem());
    }

    @Test
    public void openingAReminderFillsTheFormMarksItReadAndSavesEdits() {
        // The returned object is the one held in the store. Edits to phone and apps here show up
        // in the form, and later assertions read the saved values straight off it.
        Store.Reminder rem = addReminder(803, 1, 3, "2030-01-15");
        rem.phone = "5550100";
        rem.apps = true;
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 3);
        row(list, 2).performClick();
        ReminderFormActivity form = loaded(next(list, ReminderFormActivity.class));
        assertEquals("Pay rent", text(form, R.id.name_edit));
        // Type 3 selects frequency position 2, the reverse of the mapping the add test saved.
        assertEquals(2, spinner(form, R.id.frequency_spinner).getSelectedItemPosition());
        assertEquals("2030-01-15", text(form, R.id.once_day));
        assertEquals(8, spinner(form, R.id.once_hour).getSelectedItemPosition());
        assertEquals("15", spinner(form, R.id.once_minute).getSelectedItem());
        assertEquals("5550100", text(form, R.id.phone_edit));
        assertTrue(((CheckBox) form.findViewById(R.id.reminder_app_checkbox)).isChecked());
        assertFalse(((CheckBox) form.findViewById(R.id.reminder_checkbox)).isChecked());
        // Opening the form alone clears the unread flag, and this happens asynchronously, so it is
        // polled rather than checked once.
        waitFor("marked read", () -> !rem.unread);

        type(form, R.id.name_edit, "Pay the rent");
        // Minute position 45 means minute 45. The size check that follows proves the save edited
        // reminder 803 in place rather than adding one.
        spinner(form, R.id.once_minute).setSelection(45);
        click(form, R.id.save_btn);
        waitFor("form closed", form::isFinishing);
        assertEquals(3, store.reminders.size());
        assertEquals("Pay the rent", rem.name);
        assertEquals("2030-01-15", rem.day);
        assertEquals(8, rem.hour);
        assertEquals(45, rem.minute);
        assertTrue(rem.apps);
    }

    @Test
    public void aNewIntentForAReminderThatFailsToLoadClosesTheFormInsteadOfKeepingTheOldOne() {
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 2);
        row(list, 1).performClick();
        ReminderFormActivity form = loaded(next(list, ReminderFormActivity.class));
        // From here on, requests on route "p" get an error reply, so loading the reminder named by
        // the new intent fails.
        backend.route("p", r -> "ER%%No such reminder");
        Intent other = new Intent(form, ReminderFormActivity.class).putExtra("rem_id", "1");
        // Delivers the intent to the form that is already open, through onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(form, other);
        waitFor("form closed", form::isFinishing);
        settle();
        // Reminder 1 was never loaded, so it must still be unread once pending work settles.
        assertTrue(store.reminders.get(1).unread);
    }

    @Test
    public void deletingAReminderAfterConfirmingRemovesItFromTheList() {
        ReminderActivity list = openMenu(login("admin", "admin123"), "3", ReminderActivity.class);
        rows(list, 2);
        row(list, 0).performClick();
        ReminderFormActivity form = loaded(next(list, ReminderFormActivity.class));
        click(form, R.id.delete_btn);
        // The delete button first asks for confirmation; pressing the positive button is what
        // triggers the delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("form closed", form::isFinishing);
        assertFalse(store.reminders.containsKey(1));

        resume(list);
        rows(list, 1);
        assertEquals("Monthly report - Day 1 10:00", rowText(list, 0));
    }

    @Test
    public void unreadRemindersShowOnTheCellAndBadgeUntilRead() {
        DashboardActivity dashboard = login("admin", "admin123");
        // Reminder 1 starts unread, so after login both the badge and the count on grid cell 1
        // read 1.
        waitFor("badge 1", () -> badgeCount() == 1);
        assertEquals("1", cellCount(dashboard, 1));

        ReminderActivity list = openMenu(dashboard, "3", ReminderActivity.class);
        rows(list, 2);
        row(list, 0).performClick();
        loaded(next(list, ReminderFormActivity.class));
        waitFor("marked read", () -> !store.reminders.get(1).unread);

        // Resuming the dashboard makes it read the count again. With no unread reminder left, the
        // badge reads 0 and the cell's count view is hidden.
        resume(dashboard);
        waitFor("badge removed", () -> badgeCount() == 0);
        assertEquals(View.GONE, cellView(dashboard, 1).getVisibility());
    }

    @Test
    public void aReminderPushNotifiesAndOpensThatReminderAfterTheAutomaticLogin() {
        // The automatic login that follows the tap reads these saved credentials.
        saveCredentials("admin", "admin123");
        // Extras go in as key, value pairs. msg_count sets the badge count, and reminder_id picks
        // the reminder the tap opens.
        push("account", "Ad min", "title", "Reminder", "body", "Settle accounts",
                "msg_count", "3", "msg_type", "reminder", "reminder_id", "1");
        assertEquals(3, badgeCount());
        Notification notification = onlyNotification();
        assertEquals("Reminder", shadowOf(notification).getContentTitle());
        assertEquals("Settle accounts", shadowOf(notification).getContentText());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        // Creating LoginActivity from the tap intent logs in with the saved credentials. As the
        // chained next calls expect, it then starts the dashboard, the reminder list and finally
        // the form for reminder 1.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        ReminderActivity list = next(next(login, DashboardActivity.class), ReminderActivity.class);
        ReminderFormActivity form = loaded(next(list, ReminderFormActivity.class));
        assertEquals("Settle accounts", text(form, R.id.name_edit));
    }

    @Test
    public void aChatPushTakesTheOpenDashboardToTheChatScreen() {
        DashboardActivity dashboard = login("ali", "ali123");
        push("title", "Chat", "body", "New message", "msg_count", "1", "msg_type", "chat");
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        // A one-element array lets the lambda below hand out the started intent, since a lambda
        // cannot assign a local variable.
        Intent[] toDashboard = new Intent[1];
        waitFor("automatic login", () -> (toDashboard[0] = shadowOf(login).getNextStartedActivity()) != null);
        // the dashboard is singleTask: the running one gets the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(dashboard, toDashboard[0]);
        next(dashboard, CustomerChatActivity.class);
    }

    @Test
    public void aSingleMenuCustomerIsTakenToTheChatByANewOrTheOpenDashboard() {
        // Account 10's menu is set before login; with it, a newly created dashboard shows
        // customer_layout and goes on to the chat itself.
        store.accounts.get(10).menu = "0,1,8";
        DashboardActivity dashboard = login("ali", "ali123");
        push("title", "Chat", "body", "New message", "msg_count", "1", "msg_type", "chat");
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        Intent[] toDashboard = new Intent[1];
        waitFor("automatic login", () -> (toDashboard[0] = shadowOf(login).getNextStartedActivity()) != null);
        // The same intent goes first to a fresh dashboard and then to the open one, and both must
        // reach CustomerChatActivity.
        DashboardActivity created = Robolectric.buildActivity(DashboardActivity.class, toDashboard[0]).setup().get();
        assertEquals(View.VISIBLE, created.findViewById(R.id.customer_layout).getVisibility());
        next(created, CustomerChatActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(dashboard, toDashboard[0]);
        next(dashboard, CustomerChatActivity.class);
    }

    @Test
    public void aPushForAnotherAccountPostsNothing() {
        saveCredentials("admin", "admin123");
        // The push names the account "ali" while the saved user is admin, so no notification is
        // posted and badgeCount() keeps reading -1.
        push("account", "ali", "title", "Chat", "body", "Hello", "msg_count", "4", "msg_type", "chat");
        assertTrue(notifications().isEmpty());
        assertEquals(-1, badgeCount());
    }

    @Test
    public void aPushWithNoUnreadMessagesRemovesTheBadge() {
        saveCredentials("admin", "admin123");
        // A count of 2 sets the badge; a later count of 0 brings it back to 0 rather than leaving
        // it at 2.
        push("title", "Reminder", "body", "One", "msg_count", "2");
        assertEquals(2, badgeCount());
        push("title", "Reminder", "body", "Two", "msg_count", "0");
        assertEquals(0, badgeCount());
    }

    // helpers

    private Store.Reminder addReminder(int id, int owner, int type, String day) {
        // Every reminder built here is named "Pay rent" and set to 08:15, which the row texts
        // above rely on; only id, owner, type and day vary.
        Store.Reminder rem = new Store.Reminder();
        rem.id = id;
        rem.ownerId = owner;
        rem.name = "Pay rent";
        rem.type = type;
        rem.day = day;
        rem.hour = 8;
        rem.minute = 15;
        // The put is made under store's lock, which other code in these tests also takes around
        // store access.
        synchronized (store) {
            store.reminders.put(id, rem);
        }
        return rem;
    }

    /**
     * Returns the first reminder with exactly that name, in the map's iteration order, and fails
     * the test if none matches.
     */
    private Store.Reminder find(String name) {
        for (Store.Reminder rem : store.reminders.values()) {
            if (rem.name.equals(name)) {
                return rem;
            }
        }
        throw new AssertionError("no reminder " + name);
    }

    private static void rows(ReminderActivity list, int count) {
        ListView view = (ListView) list.findViewById(R.id.list_view);
        // Waits until the adapter holds exactly count rows, so a list that loaded too many rows
        // also keeps waiting.
        waitFor(count + " rows", () -> view.getAdapter() != null && view.getAdapter().getCount() == count);
    }

    private static View row(ReminderActivity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.list_view);
        // Builds a fresh row view from the adapter with no recycled view. It therefore shows the
        // adapter's current data whether or not the row is on screen.
        return view.getAdapter().getView(position, null, view);
    }

    private static String rowText(ReminderActivity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_view)).getText().toString();
    }

    /** Waits until the form has been filled from the server's reply. */
    private static ReminderFormActivity loaded(ReminderFormActivity form) {
        // An empty name field is taken as not yet loaded, so a reminder whose name is empty would
        // never pass this wait.
        waitFor("form filled", () -> !text(form, R.id.name_edit).isEmpty());
        return form;
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen comes back to the front, as when the screen above it closes. */
    private static void resume(Activity activity) {
        // Only onResume is called; no pause or other lifecycle step is run before it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static View cellView(DashboardActivity dashboard, int position) {
        StaggeredGridView grid = (StaggeredGridView) dashboard.findViewById(R.id.grid_view);
        // Builds grid cell position afresh from the grid's adapter and returns its count view.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.count_view);
    }

    private static String cellCount(DashboardActivity dashboard, int position) {
        return ((TextView) cellView(dashboard, position)).getText().toString();
    }

    private void saveCredentials(String user, String password) {
        // commit writes synchronously, so the values are in prefs before the next push or login
        // reads them. The password is stored as its md5 hash, not as plain text.
        prefs.edit().putString("username", user).putString("md5_password", Util.md5(password)).commit();
    }

    /** Delivers a push message with the given extras through the GcmListenerService stand-in. */
    private static void push(String... extras) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), GcmMessageHandler.class);
        // Extras are read two at a time, so an odd count throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // Builds and creates the service, then delivers the intent once through onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Returns every notification the shadow NotificationManager has recorded.
        return shadowOf(manager).getAllNotifications();
    }

    private static Notification onlyNotification() {
        List<Notification> all = notifications();
        // Fails unless exactly one notification was posted.
        assertEquals(1, all.size());
        return all.get(0);
    }
}
