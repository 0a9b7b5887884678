/*
 * Drives the customer, customer-transaction and transaction-listing screens end to end under
 * Robolectric and checks both the rendered rows and the backing store. Each test logs in, opens a
 * screen by its menu code and waits for asynchronous replies with waitFor. It then taps views or
 * dialog fragments and reads their texts back. Tests change the store's seeded accounts and
 * transactions before or after opening a screen, and backend.route swaps the reply for one request
 * key to force empty or failing answers. The private helpers render adapter rows into strings so
 * that a whole list can be compared at once.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telbevex.amsapp.util.Util;

import backend.Store;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Customers and sub-usernames, a customer's transactions, the transaction listing, delete and restore. */
public class CustomerTransactionTest extends AppTestBase {

    /**
     * Groups render as name, base currency and status in brackets, and children list the
     * sub-usernames under that customer. After account 20 is renamed in the store, the new name
     * appears following a pull to refresh, and polling covers the asynchronous reload.
     */
    @Test
    public void customersListWithSubAccountsAndPullToRefreshReloads() {
        CustomerActivity list = customers("admin", "admin123");
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_btn).getVisibility());
        assertEquals("Ali Hassan MYR [Active]", group(list, 0));
        assertEquals("[ali01 MYR [Active], ali02 SGD [Suspended]]", children(list, 0));
        assertEquals("Chan Mei MYR [Closed]", group(list, 2));

        store.accounts.get(20).displayName = "Robert Tan";
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);
        pullToRefresh(swipe);
        waitFor("the change", () -> group(list, 1).equals("Robert Tan SGD [Active]"));
    }

    /**
     * The viewer login has no edit mode, so the add button and the menu's edit and add-sub buttons
     * are gone, and tapping a sub-account starts no form.
     */
    @Test
    public void withoutEditModeThereIsNoAddButtonNorEditActions() {
        CustomerActivity list = customers("viewer", "viewer123");
        assertEquals(View.GONE, list.findViewById(R.id.add_btn).getVisibility());
        View menu = customerMenu(list, 0).getView();
        assertEquals(View.GONE, menu.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.add_sub_btn).getVisibility());

        tapSubAccount(list, 0, 1);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Customer 0 is Ali Hassan with id 10, and the announcement intent carries that id as a string
     * and the display name under the key username.
     */
    @Test
    public void customerMenuOpensTheCustomersAnnouncements() {
        CustomerActivity list = customers("admin", "admin123");
        View menu = customerMenu(list, 0).getView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.add_sub_btn).getVisibility());

        menu.findViewById(R.id.announcement_btn).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10", started.getStringExtra("cust_id"));
        assertEquals("Ali Hassan", started.getStringExtra("username"));
    }

    /**
     * Selecting currency index 1 of the two loaded saves curId 2, which shows as SGD. The new
     * account gets status A, and the password reaches the store as its MD5 hash. The fourth group
     * appears after backTo resumes the list.
     */
    @Test
    public void addACustomer() {
        CustomerActivity list = customers("admin", "admin123");
        click(list, R.id.add_btn);
        CustomerFormActivity form = next(list, CustomerFormActivity.class);
        Spinner currencies = (Spinner) form.findViewById(R.id.base_currency_spinner);
        // The spinner fills from an asynchronous reply, so the selection has to wait until both
        // currencies are present.
        waitFor("base currencies", () -> currencies.getCount() == 2);
        type(form, R.id.username_edit, "dina");
        type(form, R.id.displayname_edit, "Dina Lee");
        type(form, R.id.mobile_edit, "0111222333");
        type(form, R.id.password_edit, "dina123");
        currencies.setSelection(1);
        click(form, R.id.save_btn);
        waitFor("the form to close", form::isFinishing);

        Store.Account dina = store.findLogin("dina");
        assertEquals("Dina Lee", dina.displayName);
        assertEquals(2, dina.curId);
        assertEquals("A", dina.status);
        assertEquals(Util.md5("dina123"), dina.password);
        backTo(list);
        waitFor("the new customer", () -> groups(list) == 4 && group(list, 3).equals("Dina Lee SGD [Active]"));
    }

    /**
     * The form loads bob (account 20) asynchronously, so the test waits for the display name
     * before editing. Status index 1 saves as S, and the login stays bob.
     */
    @Test
    public void editACustomer() {
        CustomerActivity list = customers("admin", "admin123");
        customerMenu(list, 1).getView().findViewById(R.id.edit_btn).performClick();
        CustomerFormActivity form = next(list, CustomerFormActivity.class);
        EditText name = (EditText) form.findViewById(R.id.displayname_edit);
        waitFor("bob's details", () -> name.getText().toString().equals("Bob Tan"));
        assertEquals("bob@example.com", ((EditText) form.findViewById(R.id.email_edit)).getText().toString());
        assertEquals("SGD", ((Spinner) form.findViewById(R.id.base_currency_spinner)).getSelectedItem());

        name.setText("Robert Tan");
        ((Spinner) form.findViewById(R.id.status_spinner)).setSelection(1);
        click(form, R.id.save_btn);
        waitFor("the form to close", form::isFinishing);
        assertEquals("S", store.accounts.get(20).status);
        assertEquals("bob", store.accounts.get(20).login);
        backTo(list);
        waitFor("the change", () -> group(list, 1).equals("Robert Tan SGD [Suspended]"));
    }

    /**
     * Every request on route o now throws, and the edit form is expected to finish when its
     * customer load fails.
     */
    @Test
    public void aFailedCustomerLoadClosesTheEditForm() {
        CustomerActivity list = customers("admin", "admin123");
        backend.route("o", r -> {
            throw new IllegalStateException("customer unavailable");
        });
        customerMenu(list, 1).getView().findViewById(R.id.edit_btn).performClick();
        CustomerFormActivity form = next(list, CustomerFormActivity.class);
        waitFor("the form to close", form::isFinishing);
    }

    /**
     * The new sub-username takes Ali's id 10 as its parent. Status index 2 saves as C and shows as
     * Closed at the end of Ali's children.
     */
    @Test
    public void addASubUsername() {
        CustomerActivity list = customers("admin", "admin123");
        customerMenu(list, 0).getView().findViewById(R.id.add_sub_btn).performClick();
        SubusernameFormActivity form = next(list, SubusernameFormActivity.class);
        Spinner currencies = (Spinner) form.findViewById(R.id.currency_spinner);
        waitFor("base currencies", () -> currencies.getCount() == 2);
        type(form, R.id.username_edit, "ali03");
        currencies.setSelection(1);
        ((Spinner) form.findViewById(R.id.status_spinner)).setSelection(2);
        click(form, R.id.save_btn);
        waitFor("the form to close", form::isFinishing);

        Store.Account sub = store.findLogin("ali03");
        assertEquals(10, sub.parentId);
        assertEquals(2, sub.curId);
        assertEquals("C", sub.status);
        backTo(list);
        waitFor("the new sub-username", () -> children(list, 0).endsWith("ali03 SGD [Closed]]"));
    }

    /**
     * Opening ali02 (account 12) preselects its SGD currency and Suspended status. Saving with
     * only the login changed must keep status S and curId 2.
     */
    @Test
    public void editASubUsernameKeepsItsStatusAndCurrency() {
        CustomerActivity list = customers("admin", "admin123");
        tapSubAccount(list, 0, 1);
        SubusernameFormActivity form = next(list, SubusernameFormActivity.class);
        Spinner currencies = (Spinner) form.findViewById(R.id.currency_spinner);
        waitFor("base currencies", () -> currencies.getCount() == 2);
        assertEquals("ali02", ((EditText) form.findViewById(R.id.username_edit)).getText().toString());
        assertEquals("SGD", currencies.getSelectedItem());
        assertEquals("Suspended", ((Spinner) form.findViewById(R.id.status_spinner)).getSelectedItem());

        type(form, R.id.username_edit, "ali02b");
        click(form, R.id.save_btn);
        waitFor("the form to close", form::isFinishing);
        Store.Account sub = store.accounts.get(12);
        assertEquals("ali02b", sub.login);
        assertEquals("S", sub.status);
        assertEquals(2, sub.curId);
    }

    @Test
    public void withNoCurrenciesLoadedTheCustomerAndSubUsernameFormsRefuseToSave() {
        CustomerActivity list = customers("admin", "admin123");
        // Route 3 now answers with an OK reply holding an empty list. Both forms must then refuse
        // to save with the no-currency toast, and neither login reaches the store.
        backend.route("3", r -> "OK%%[]");
        click(list, R.id.add_btn);
        CustomerFormActivity form = next(list, CustomerFormActivity.class);
        waitFor("the currency reply", () -> ((Spinner) form.findViewById(R.id.base_currency_spinner)).getAdapter() != null);
        type(form, R.id.username_edit, "dina");
        click(form, R.id.save_btn);
        waitForToast(form.getString(R.string.no_currency_is_selected));

        customerMenu(list, 0).getView().findViewById(R.id.add_sub_btn).performClick();
        SubusernameFormActivity sub = next(list, SubusernameFormActivity.class);
        waitFor("the currency reply", () -> ((Spinner) sub.findViewById(R.id.currency_spinner)).getAdapter() != null);
        type(sub, R.id.username_edit, "ali03");
        // Clears the toasts recorded so far, so the second wait cannot be met by the toast the
        // customer form already showed.
        ShadowToast.reset();
        click(sub, R.id.save_btn);
        waitForToast(sub.getString(R.string.no_currency_is_selected));
        assertNull(store.findLogin("dina"));
        assertNull(store.findLogin("ali03"));
    }

    /**
     * Clearing transaction 2's site member leaves its content as "Alpha - " and an empty
     * site-member line in the detail. Searching from three days back, the B/F row starts at 0.00,
     * the 150.00 win brings the total to 150.00 and the -80.00 loss brings it to 70.00. With only
     * today shown, that 70.00 is carried in the B/F row instead.
     */
    @Test
    public void customerTransactionsRunTheBalanceFromTheBroughtForwardRow() {
        store.transactions.get(2).siteMember = "";
        CustomerTransactionActivity trans = transactionsOf("ali01 (MYR)");
        ListView rows = (ListView) trans.findViewById(R.id.list_view);
        waitFor("today's rows", () -> rows.getAdapter() != null);
        assertEquals("[B/F |  -  | 0.00 | 70.00]", rowTexts(rows).toString());

        DialogFragment dates = searchDialog(trans, "date_search");
        ((Button) dates.getView().findViewById(R.id.from_btn)).setText(daysAgo(3));
        dates.getView().findViewById(R.id.search_btn).performClick();
        waitFor("three rows", () -> rows.getAdapter().getCount() == 3);
        assertEquals("[B/F |  -  | 0.00 | 0.00, " + daysAgo(2) + " | Alpha - alpha-m1 | 150.00 | 150.00, "
                + daysAgo(1) + " | Alpha -  | -80.00 | 70.00]", rowTexts(rows).toString());

        // Row 2 is the -80.00 loss, and tapping it opens the fragment tagged detail_dialog.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        View detail = fragment(trans, "detail_dialog").getView();
        assertEquals(trans.getString(R.string.site_is) + "Alpha", text(detail, R.id.text_view_2));
        assertEquals(trans.getString(R.string.site_member_is), text(detail, R.id.text_view_3));
        assertEquals(trans.getString(R.string.type_is) + "Lose", text(detail, R.id.text_view_7));
        assertEquals(trans.getString(R.string.amount_is) + "-80.00", text(detail, R.id.text_view_8));
    }

    /**
     * Blanking the to date and searching must show a toast, keep the dialog open and leave the
     * same adapter instance, which shows that no reload happened.
     */
    @Test
    public void transactionDateDialogRefusesAnEmptyDate() {
        CustomerTransactionActivity trans = transactionsOf("ali01 (MYR)");
        ListView rows = (ListView) trans.findViewById(R.id.list_view);
        waitFor("today's rows", () -> rows.getAdapter() != null);
        ListAdapter shown = rows.getAdapter();

        DialogFragment dates = searchDialog(trans, "date_search");
        ((Button) dates.getView().findViewById(R.id.to_btn)).setText("");
        dates.getView().findViewById(R.id.search_btn).performClick();
        waitForToast(trans.getString(R.string.please_select_date));
        assertTrue(dates.isVisible());
        assertSame(shown, rows.getAdapter());
    }

    @Test
    public void listingShowsTodayThenTheSearchDialogsFilters() {
        // Zeroing transaction 7's amount makes bob's row show neither a debit nor a credit, which
        // renders as trailing spaces.
        store.transactions.get(7).amount = 0;
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        ListView rows = (ListView) listing.findViewById(R.id.list_view);
        waitFor("today's entries", () -> rows.getAdapter() != null);
        assertEquals("[" + daysAgo(0) + " ali02  -50.00, " + daysAgo(0) + " bob  ]", listingTexts(rows).toString());
        // a row of zero amounts clears the amounts its recycled view showed before
        View recycled = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals("", text(recycled, R.id.debit_text) + text(recycled, R.id.credit_text));

        // Filtering from three days back on ali01 - MYR, Win and Normal leaves one row, with
        // 150.00 as the debit and an empty credit.
        search(listing, daysAgo(3), "ali01 - MYR", "Win", "Normal");
        waitFor("ali01's win", () -> listingTexts(rows).toString().equals("[" + daysAgo(2) + " ali01 150.00 ]"));
    }

    @Test
    public void listingShowsNoEntriesForAnEmptySuccess() {
        // Route d answers OK with an empty body, and the listing must still set an adapter with
        // zero rows.
        backend.route("d", r -> "OK%%");
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        ListView rows = (ListView) listing.findViewById(R.id.list_view);
        waitFor("the listing", () -> rows.getAdapter() != null);
        assertEquals(0, rows.getAdapter().getCount());
    }

    /**
     * With transaction 7 at status 0, the default view lists ali02 alone. The Deleted filter shows
     * bob's 60.00 alone, and All shows both rows.
     */
    @Test
    public void listingStatusFilterGivesNormalDeletedOrAllEntries() {
        store.transactions.get(7).status = 0;
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        ListView rows = (ListView) listing.findViewById(R.id.list_view);
        waitFor("today's entries", () -> rows.getAdapter() != null);
        assertEquals("[" + daysAgo(0) + " ali02  -50.00]", listingTexts(rows).toString());

        search(listing, daysAgo(0), "", "", "Deleted");
        waitFor("the deleted entry", () -> listingTexts(rows).toString().equals("[" + daysAgo(0) + " bob 60.00 ]"));
        search(listing, daysAgo(0), "", "", "All");
        waitFor("both entries", () -> rows.getAdapter().getCount() == 2);
    }

    /**
     * An ER reply on route 5 or route 3 shows its message as a toast. After settling, the search
     * fragment is gone and no dialog is left showing.
     */
    @Test
    public void anErrorReplyForTheListingSearchSitesOrCurrenciesClosesIt() {
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        waitFor("today's entries", () -> ((ListView) listing.findViewById(R.id.list_view)).getAdapter() != null);
        backend.route("5", r -> "ER%%No sites");
        click(listing, R.id.search_btn);
        waitForToast("No sites");
        settle();
        assertNull(listing.getSupportFragmentManager().findFragmentByTag("trans_listing_search"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        backend.route("3", r -> "ER%%No currencies");
        click(listing, R.id.search_btn);
        waitForToast("No currencies");
        settle();
        assertNull(listing.getSupportFragmentManager().findFragmentByTag("trans_listing_search"));
    }

    /**
     * Recreating the activity while the search request is pending must dismiss the loading dialog
     * that the first instance showed.
     */
    @Test
    public void rotatingTheListingWhileItsSearchLoadsClosesTheOldLoadingDialog() {
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        waitFor("today's entries", () -> ((ListView) listing.findViewById(R.id.list_view)).getAdapter() != null);
        Dialog[] loading = new Dialog[1];
        synchronized (store) { // the stand-in answers only once the screen has been rebuilt
            click(listing, R.id.search_btn);
            // The array carries the dialog out of the lambda, so the dialog shown before recreate
            // can be checked after it.
            waitFor("loading", () -> (loading[0] = ShadowDialog.getLatestDialog()) instanceof ProgressDialog && loading[0].isShowing());
            listing.recreate();
            // Runs the rebuild's queued main-thread work while the store's monitor is still held.
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        assertFalse(loading[0].isShowing());
    }

    /**
     * Deleting today's first row (ali02, transaction 6) sets its status to 0 and drops it from the
     * Normal listing. Under the Deleted filter, the same row offers Restore, which sets the status
     * back to 1 and empties that view.
     */
    @Test
    public void deleteAnEntryThenRestoreIt() {
        TransactionListingActivity listing = openMenu(login("admin", "admin123"), "7", TransactionListingActivity.class);
        ListView rows = (ListView) listing.findViewById(R.id.list_view);
        waitFor("today's entries", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        confirmRowButton(listing, rows, 0, "Delete");
        waitFor("the listing without it", () -> rows.getAdapter().getCount() == 1);
        assertEquals(0, store.transactions.get(6).status);

        search(listing, daysAgo(0), "", "", "Deleted");
        waitFor("the deleted entry", () -> listingTexts(rows).toString().equals("[" + daysAgo(0) + " ali02  -50.00]"));
        confirmRowButton(listing, rows, 0, "Restore");
        waitFor("the deleted listing emptied", () -> rows.getAdapter().getCount() == 0);
        assertEquals(1, store.transactions.get(6).status);
    }

    // ---- helpers ----

    private CustomerActivity customers(String user, String password) {
        // Menu code 4 opens the customer list. The seed holds three customers, so waiting for
        // three groups means the first load has finished.
        CustomerActivity list = openMenu(login(user, password), "4", CustomerActivity.class);
        waitFor("customers", () -> groups(list) == 3);
        return list;
    }

    private static ExpandableListAdapter adapter(CustomerActivity list) {
        return ((ExpandableListView) list.findViewById(R.id.expendable_list)).getExpandableListAdapter();
    }

    private static int groups(CustomerActivity list) {
        // Returns 0 until the adapter is set, so waitFor can poll before the first reply arrives.
        return adapter(list) == null ? 0 : adapter(list).getGroupCount();
    }

    private static String group(CustomerActivity list, int g) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.expendable_list);
        // Passing a null convertView inflates a fresh group view, so the text is read without the
        // row being on screen.
        return text(adapter(list).getGroupView(g, false, null, view), R.id.text_view);
    }

    private static String children(CustomerActivity list, int g) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.expendable_list);
        // Joins the child texts as [a, b], the same shape List.toString gives, so tests compare
        // against literal strings.
        StringBuilder texts = new StringBuilder();
        for (int c = 0; c < adapter(list).getChildrenCount(g); c++) {
            texts.append(c == 0 ? "" : ", ").append(text(adapter(list).getChildView(g, c, false, null, view), R.id.text_view));
        }
        return "[" + texts + "]";
    }

    /** Taps the customer's row and returns the menu it opens. */
    private static DialogFragment customerMenu(CustomerActivity list, int g) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.expendable_list);
        // Converts the group index to its flat list position, which differs from g once an earlier
        // group is expanded. The tap then opens the menu fragment tagged dialog.
        view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
        return fragment(list, "dialog");
    }

    /** Expands the customer with its button and taps one of its sub-accounts. */
    private static void tapSubAccount(CustomerActivity list, int g, int c) {
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.expendable_list);
        // The group is expanded first so that the packed child position maps to a row in the flat
        // list.
        adapter(list).getGroupView(g, false, null, view).findViewById(R.id.expand_btn).performClick();
        view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
    }

    /** Comes back to the screen, as after a form it started has closed. */
    private static void backTo(Activity activity) {
        // Pausing and then resuming runs the screen's resume path, and the tests rely on it to
        // show rows saved by a form.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static DialogFragment fragment(AppCompatActivity activity, String tag) {
        // Fragment transactions commit asynchronously, so the main looper is idled before the
        // lookup; otherwise the tag may not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the screen's search button and returns the dialog it opens under the tag. */
    private static DialogFragment searchDialog(AppCompatActivity activity, String tag) {
        click(activity, R.id.search_btn);
        return fragment(activity, tag);
    }

    /** From the contra cell's balance lists, taps the account's name to open its transactions. */
    private CustomerTransactionActivity transactionsOf(String account) {
        // Menu code 10 opens the contra screen. The account can sit in either the win list or the
        // lose list, so both are searched in that order, each after its adapter arrives.
        ContraActivity contra = openMenu(login("admin", "admin123"), "10", ContraActivity.class);
        for (int id : new int[] {R.id.win_list, R.id.lose_list}) {
            ListView list = (ListView) contra.findViewById(id);
            waitFor("balances", () -> list.getAdapter() != null);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (text(row, R.id.account_text).equals(account)) {
                    row.findViewById(R.id.account_text).performClick();
                    return next(contra, CustomerTransactionActivity.class);
                }
            }
        }
        // Reached when neither list has a row whose account text matches exactly.
        throw new AssertionError("no balance row " + account);
    }

    private static List<String> rowTexts(ListView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Each row reads as date | content | amount | total, for example "B/F |  -  | 0.00 |
            // 70.00".
            texts.add(text(row, R.id.date_text) + " | " + text(row, R.id.content_text) + " | "
                    + text(row, R.id.amount_text) + " | " + text(row, R.id.total_text));
        }
        return texts;
    }

    private static List<String> listingTexts(ListView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Fields join with single spaces, so an empty debit shows as two spaces, as in "ali02
            // -50.00".
            texts.add(text(row, R.id.date_text) + " " + text(row, R.id.customer_text) + " "
                    + text(row, R.id.debit_text) + " " + text(row, R.id.credit_text));
        }
        return texts;
    }

    /** Fills the listing's search dialog (the from date; "" keeps a spinner's blank entry) and searches. */
    private static void search(TransactionListingActivity listing, String from, String customer, String type, String status) {
        DialogFragment dialog = searchDialog(listing, "trans_listing_search");
        View view = dialog.getView();
        Spinner customers = (Spinner) view.findViewById(R.id.customer_spinner);
        // The spinner holds its blank entry before the reply, so a count above one means the
        // customers have loaded.
        waitFor("the customers", () -> customers.getCount() > 1);
        ((Button) view.findViewById(R.id.from_btn)).setText(from);
        select(customers, customer);
        select((Spinner) view.findViewById(R.id.type_spinner), type);
        select((Spinner) view.findViewById(R.id.status_spinner), status);
        view.findViewById(R.id.search_btn).performClick();
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matching uses equals against each adapter item, so the text must equal an entry
            // exactly or the AssertionError is thrown.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + item);
    }

    /** Taps the row, checks the detail dialog's button label, presses it and confirms. */
    private static void confirmRowButton(TransactionListingActivity listing, ListView rows, int i, String label) {
        // The detail button reads Delete for normal rows and Restore for deleted ones, so checking
        // the label confirms which action the tap performs.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        Button button = (Button) fragment(listing, "detail_dialog").getView().findViewById(R.id.delete_btn);
        assertEquals(label, button.getText().toString());
        // The tap raises a confirmation AlertDialog, and the next line presses its positive button
        // to send the change.
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String daysAgo(int days) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form that the date cells and date buttons
        // are compared with, taken from the JVM clock in its default zone.
        return LocalDate.now().minusDays(days).toString();
    }
}
