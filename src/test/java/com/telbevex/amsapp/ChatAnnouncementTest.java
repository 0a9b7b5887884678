/*
 * End-to-end tests of chat, announcements and today's process, each starting from the seeded store
 * and logging in through the real login screen. Tests add data straight into store, replace server
 * replies through backend.route to see how a screen handles bare or error statuses, and then poll
 * the UI with waitFor, because replies arrive on other threads. The helpers read list rows by
 * building each row's view from its adapter. backTo replays restart, start and resume to act as a
 * return from a started screen.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.loopj.android.http.RequestHandle;
import com.telbevex.amsapp.requestclient.TodaysProcessRequestClient;

import backend.Store;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Chat for customers and staff, sending to one customer, announcements and today's process. */
public class ChatAnnouncementTest extends AppTestBase {

    /**
     * Texts of seeded chats: TO_ALI is today's chat to ali, and TO_BOB an earlier one to bob that
     * appears only when a search reaches back before today.
     */
    private static final String TO_ALI = "Hello Ali, your balance has been updated.";
    private static final String TO_BOB = "Hi Bob, thank you for your payment.";

    @Test
    public void customerSeesTodaysChatsMarksThemReadAndSearchesOtherDays() {
        // Adds an already read chat from account 10 to account 1, two days old, so the badge still
        // counts only the seeded unread chat, while the search below must find it.
        chat(10, 1, "Can I pay on Monday?", 2);
        DashboardActivity dashboard = login("ali", "ali123");
        waitFor("badge 1", () -> badgeCount() == 1);
        CustomerChatActivity chat = openMenu(dashboard, "12", CustomerChatActivity.class);
        ListView list = (ListView) chat.findViewById(R.id.list_view);
        waitFor("today's chat", () -> texts(list, R.id.msg_view).equals(List.of(TO_ALI)));
        // Opening the chat marks the seeded chat with id 1 as read in the store and clears the
        // badge.
        waitFor("read, badge gone", () -> store.chats.get(1).read && badgeCount() == 0);

        View search = searchDialog(chat);
        // A customer's search has no recipient field; only the date range applies.
        assertEquals(View.GONE, search.findViewById(R.id.sent_to_layout).getVisibility());
        ((Button) search.findViewById(R.id.from_btn)).setText(daysAgo(2));
        search.findViewById(R.id.search_btn).performClick();
        // bob's chat of yesterday is not ali's
        waitFor("two days", () -> texts(list, R.id.msg_view).equals(List.of(TO_ALI, "Can I pay on Monday?")));
    }

    @Test
    public void staffSendsToOneCustomerAndBothHistoriesShowIt() {
        DashboardActivity dashboard = login("admin", "admin123");
        // The same menu code 12 opens the staff screen for admin and the customer screen for ali.
        AdminChatCustomerListActivity staff = openMenu(dashboard, "12", AdminChatCustomerListActivity.class);
        ListView list = (ListView) staff.findViewById(R.id.list_view);
        waitFor("today's chats", () -> texts(list, R.id.msg_view).equals(List.of(TO_ALI)));

        click(staff, R.id.send_btn);
        waitFor("customer picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Open accounts, each followed by its open sub-accounts, in reply order: ali, ali's two
        // sub-accounts, bob, and bob's one.
        assertEquals(List.of("ali", "ali01", "ali02", "bob", "bob01"), items(names.getAdapter()));
        // Position 0 is ali, and the name and id at that index go to SendMessageActivity.
        names.performItemClick(null, 0, 0);
        SendMessageActivity send = next(staff, SendMessageActivity.class);
        assertEquals("Send Message - ali", send.getSupportActionBar().getTitle());
        // A send to a single customer hides the upper layout.
        assertEquals(View.GONE, send.findViewById(R.id.upper_layout).getVisibility());

        click(send, R.id.send_chat_btn);
        // An empty text is refused with an alert.
        waitFor("empty refused", () -> "The message can't be empty".equals(alertText()));
        type(send, R.id.message_edit, "Please call us.");
        click(send, R.id.send_sms_btn);
        waitFor("sms sent", () -> "Message sent to 1 customer(s)".equals(alertText()));
        // The SMS is recorded in the store as the customer's number, a colon and the text.
        assertTrue(store.sentSms.contains("0123456789: Please call us."));
        Dialog smsSent = ShadowDialog.getLatestDialog();
        // Cancelling the SMS alert keeps the screen open, so the same text can also be sent as a
        // chat.
        smsSent.cancel();
        click(send, R.id.send_chat_btn);
        // the alert of the sms stays the latest dialog until the chat's reply brings a new one
        waitFor("chat sent", () -> ShadowDialog.getLatestDialog() != smsSent && "Message sent to 1 customer(s)".equals(alertText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button of the success alert closes the send screen.
        waitFor("closed", send::isFinishing);

        // Coming back runs onRestart, which reloads the history so the new chat shows.
        backTo(staff);
        waitFor("staff history", () -> texts(list, R.id.msg_view).equals(List.of(TO_ALI, "Please call us.")));
        // Logging in as ali shows that the chat was stored for her, not just listed for staff.
        CustomerChatActivity customer = openMenu(relogin(dashboard, "ali", "ali123"), "12", CustomerChatActivity.class);
        ListView mine = (ListView) customer.findViewById(R.id.list_view);
        waitFor("customer history", () -> texts(mine, R.id.msg_view).equals(List.of(TO_ALI, "Please call us.")));
        // Row 1 is the new chat, and its sender line names the staff login.
        assertEquals("From: admin", texts(mine, R.id.from_view).get(1));
    }

    @Test
    public void aSendReplyWithOnlyItsStatusStillTellsFailureFromSuccess() {
        AdminChatCustomerListActivity staff = openMenu(login("admin", "admin123"), "12", AdminChatCustomerListActivity.class);
        click(staff, R.id.send_btn);
        waitFor("customer picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        SendMessageActivity send = next(staff, SendMessageActivity.class);
        type(send, R.id.message_edit, "Please call us.");

        // Route a6 answers the chat send with a bare ER status and no payload.
        backend.route("a6", r -> "ER%%");
        click(send, R.id.send_chat_btn);
        // With no payload, the alert shows the status itself.
        waitFor("error alert", () -> "ER".equals(alertText()));
        ShadowDialog.getLatestDialog().cancel();
        // A failure leaves the screen open for another try.
        assertFalse(send.isFinishing());
        backend.route("a6", r -> "OK%%");
        click(send, R.id.send_chat_btn);
        // A bare OK gives a success alert with an empty message, and its neutral button then
        // closes the screen.
        waitFor("success alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "".equals(alertText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("closed", send::isFinishing);
    }

    @Test
    public void aRefusedUserDataClosesTheBulkSendWithoutLoadingBalances() {
        login("admin", "admin123");
        // The user-data request a3 fails, so the bulk send screen closes at once.
        backend.route("a3", r -> "ER%%Settings unavailable");
        int[] balanceCalls = new int[1];
        // Counts calls to the balance request a9; the count must stay at zero.
        backend.route("a9", r -> {
            balanceCalls[0]++;
            return "OK%%[]";
        });
        // A bulk send carries several ids and a date range, and has no send_custom_message flag.
        Intent bulk = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class)
                .putExtra("ids", "10,20").putExtra("from_date", daysAgo(1)).putExtra("to_date", daysAgo(0));
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, bulk).setup().get();
        waitFor("closed", send::isFinishing);
        // settle lets any late request arrive before the count is checked.
        settle();
        assertEquals(0, balanceCalls[0]);
    }

    @Test
    public void staffSearchWithACustomerShowsOnlyChatsToOrFromThem() {
        // Adds a chat from account 20 to account 1, a day old, which falls inside the seven-day
        // search below.
        chat(20, 1, "Thanks, received.", 1);
        AdminChatCustomerListActivity staff = openMenu(login("admin", "admin123"), "12", AdminChatCustomerListActivity.class);
        ListView list = (ListView) staff.findViewById(R.id.list_view);
        View search = searchDialog(staff);
        Spinner customers = (Spinner) search.findViewById(R.id.customer_spinner);
        // The customer names load by request, so the spinner's adapter appears only later.
        waitFor("customer names", () -> customers.getAdapter() != null);
        customers.setSelection(items(customers.getAdapter()).indexOf("bob"));
        ((Button) search.findViewById(R.id.from_btn)).setText(daysAgo(7));
        search.findViewById(R.id.search_btn).performClick();
        // Only chats to or from bob are listed: the earlier one to him and his own reply; TO_ALI
        // is left out.
        waitFor("bob's chats", () -> texts(list, R.id.msg_view).equals(List.of(TO_BOB, "Thanks, received.")));
    }

    @Test
    public void announcementsAreAddedAndEditedAndReachTheDashboard() {
        DashboardActivity dashboard = login("admin", "admin123");
        AnnouncementActivity screen = openMenu(dashboard, "11", AnnouncementActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // The seeded store holds two company announcements.
        waitFor("company list", () -> texts(list, R.id.text_view).size() == 2);

        click(screen, R.id.add_btn);
        AnnouncementFormActivity form = next(screen, AnnouncementFormActivity.class);
        type(form, R.id.english_edit, "Closed on Friday.");
        click(form, R.id.save_btn);
        waitFor("added", form::isFinishing);
        backTo(screen);
        waitFor("three", () -> texts(list, R.id.text_view).size() == 3);

        // Row 2, the third, is the announcement just added.
        list.performItemClick(null, 2, 0);
        AnnouncementFormActivity edit = next(screen, AnnouncementFormActivity.class);
        TextView text = (TextView) edit.findViewById(R.id.english_edit);
        // The form loads the stored text by request before it can be edited.
        waitFor("loaded", () -> text.getText().toString().equals("Closed on Friday."));
        type(edit, R.id.english_edit, "Closed on Friday and Saturday.");
        click(edit, R.id.save_btn);
        waitFor("edited", edit::isFinishing);
        backTo(screen);
        waitFor("list edited", () -> texts(list, R.id.text_view).get(2).equals("Closed on Friday and Saturday."));

        // A customer's dashboard shows company announcements, so ali sees the edited text after
        // logging in.
        String shown = ((TextView) relogin(dashboard, "ali", "ali123").findViewById(R.id.announcement_text)).getText().toString();
        assertTrue(shown, shown.contains("Closed on Friday and Saturday."));
    }

    @Test
    public void announcementRepliesWithOnlyAStatusLeaveTheListsEmpty() {
        DashboardActivity dashboard = login("admin", "admin123");
        // Route i answers the announcement list with a bare ER and no list.
        backend.route("i", r -> "ER%%");
        AnnouncementActivity screen = openMenu(dashboard, "11", AnnouncementActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // A bare status still produces an empty adapter rather than none.
        waitFor("empty list", () -> list.getAdapter() != null && list.getAdapter().isEmpty());
        backend.route("i", r -> "OK%%");
        // Kept so that the reloaded adapter can be told apart from the old one, since both are
        // empty.
        Adapter before = list.getAdapter();
        pullToRefresh((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container));
        waitFor("reloaded, empty", () -> list.getAdapter() != before && list.getAdapter().isEmpty());

        click(dashboard, R.id.more_message);
        ShowAnnouncementActivity all = next(dashboard, ShowAnnouncementActivity.class);
        ListView company = (ListView) all.findViewById(R.id.company_list_view);
        ListView personal = (ListView) all.findViewById(R.id.personal_list_view);
        waitFor("both lists empty", () -> company.getAdapter() != null && company.getAdapter().isEmpty()
                && personal.getAdapter() != null && personal.getAdapter().isEmpty());
    }

    @Test
    public void deletingACustomersAnnouncementRemovesItFromTheList() {
        CustomerActivity customers = openMenu(login("admin", "admin123"), "4", CustomerActivity.class);
        ExpandableListView groups = (ExpandableListView) customers.findViewById(R.id.expendable_list);
        waitFor("customers", () -> groups.getExpandableListAdapter() != null);
        // Tapping the first customer, ali, opens the customer's action dialog.
        groups.performItemClick(null, 0, 0);
        // Idling lets the dialog fragment attach before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        click(((DialogFragment) customers.getSupportFragmentManager().findFragmentByTag("dialog")).getView(), R.id.announcement_btn);
        AnnouncementActivity screen = next(customers, AnnouncementActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // Ali's personal list holds one seeded announcement.
        waitFor("ali's list", () -> texts(list, R.id.text_view).equals(List.of("Your monthly statement is ready.")));

        list.performItemClick(null, 0, 0);
        AnnouncementFormActivity form = next(screen, AnnouncementFormActivity.class);
        click(form, R.id.delete_btn);
        waitFor("deleted", form::isFinishing);
        backTo(screen);
        waitFor("empty list", () -> texts(list, R.id.text_view).isEmpty());
        // The store no longer holds announcement 3, the one deleted.
        assertNull(store.announcements.get(3));
    }

    @Test
    public void todaysProcessShowsEachSitesStatus() {
        // A site with no seeded process data, which shows as "Nothing to paste".
        Store.Site gamma = new Store.Site();
        gamma.id = 400;
        gamma.name = "Gamma";
        store.sites.put(gamma.id, gamma);
        TodaysProcessActivity screen = openMenu(login("admin", "admin123"), "13", TodaysProcessActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        waitFor("sites", () -> list.getAdapter() != null);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), texts(list, R.id.domain_text));
        assertEquals(List.of("Done", "Not done", "Nothing to paste"), texts(list, R.id.status_text));
    }

    @Test
    public void cancellingTodaysProcessStopsItsRequest() {
        DashboardActivity dashboard = login("admin", "admin123");
        TodaysProcessActivity screen;
        synchronized (store) { // the stand-in answers only after the cancel
            screen = openMenu(dashboard, "13", TodaysProcessActivity.class);
            waitFor("progress", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The handle is taken before the cancel, since the client's cancel acts on its latest
            // request on another thread; waitFor below then checks this handle.
            RequestHandle process = currentRequest(TodaysProcessRequestClient.class);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("the cancel", process::isCancelled);
        }
        settle();
        // A cancelled request never sets the adapter, even after the server answers.
        assertNull(((ListView) screen.findViewById(R.id.list_view)).getAdapter());
    }

    /**
     * Puts a read chat straight into the store with a fresh id, timestamped daysAgo days back in
     * the store's own format.
     */
    private void chat(int from, int to, String msg, int daysAgo) {
        Store.Chat c = new Store.Chat();
        c.id = store.newId();
        c.fromId = from;
        c.toId = to;
        c.msg = msg;
        c.read = true;
        c.timestamp = LocalDateTime.now().minusDays(daysAgo).format(Store.TIMESTAMP);
        store.chats.put(c.id, c);
    }

    private static String daysAgo(int days) {
        // Uses the ISO yyyy-MM-dd form, the same text the date buttons carry.
        return LocalDate.now().minusDays(days).toString();
    }

    /** Opens the chat search dialog and returns its view. */
    private static View searchDialog(CustomerChatActivity chat) {
        click(chat, R.id.search_btn);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("chat_search_dialog")).getView();
    }

    /** The text of the view with the id in each row of the list. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A null adapter gives an empty list, so waitFor can poll before the first reply arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private static void click(View parent, int id) {
        // Unlike AppTestBase.click, this looks inside a dialog's view and does not check for null.
        parent.findViewById(id).performClick();
    }

    /** Brings the screen back to the front, as when the screen it started finishes. */
    private static void backTo(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Restart, start and resume run in lifecycle order, and onRestart is where the screens
        // reload their lists.
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
