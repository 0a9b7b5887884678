/*
 * Drives the admin report, the send-message screen, the customer report and the four-level
 * win/loss drill-down through Robolectric. Each screen's list is checked against fixture data in a
 * store the tests can change. Screens are reached through openMenu after login. Each list is read
 * by building every row afresh from its adapter and joining the texts of chosen views, so a whole
 * report is compared as one string. A reload is detected when the list receives a new adapter
 * object. Some tests replace a backend route's reply, or hold the store's lock so that a reply can
 * only arrive after a dialog has been shown, cancelled or closed.
 */
package com.telbevex.amsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbevex.amsapp.dialog.WinLossCustomerDateSearchDialogFragment;
import com.thomashaertel.widget.MultiSpinner;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.telbevex.amsapp.requestclient.CurrencyRequestClient;
import com.telbevex.amsapp.requestclient.PaymentRequestClient;

import backend.Store;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin report and messaging its customers, the customer report, and the win/loss drill-down. */
public class ReportWinLossTest extends AppTestBase {

    /**
     * These are the views whose texts make up one row, in the order they are joined. Admin report
     * rows come first, then win/loss rows with win, lose, turnover and total, then customer rows,
     * which have no turnover.
     */
    private static final int[] ADMIN = {R.id.content_text, R.id.customer_text, R.id.total_text};
    private static final int[] WIN_LOSS = {R.id.group_text, R.id.win_text, R.id.lose_text, R.id.turnover_text, R.id.total_text};
    private static final int[] CUSTOMER = {R.id.customer_text, R.id.win_text, R.id.lose_text, R.id.total_text};

    @Test
    public void adminReportSplitsAccountsIntoWinAndLoseByCurrencyAndItsSearchReloadsIt() {
        DashboardActivity dashboard = login("admin", "admin123");
        AdminReportActivity report = openMenu(dashboard, "9", AdminReportActivity.class);
        // Win and lose are split per currency. The MYR win total of 270.00 is 200.00 + 70.00 +
        // 0.00, and the SGD lose total of -90.00 is -50.00 + -40.00.
        ListView list = loaded(report, null);
        assertEquals("[MYR, Win, ali 200.00, ali01 70.00, chan 0.00, Total 270.00, Lose, Total 0.00,"
                + " SGD, Win, bob01 300.00, Total 300.00, Lose, ali02 -50.00, bob -40.00, Total -90.00]",
                shown(list, ADMIN).toString());

        click(report, R.id.search_btn);
        DialogFragment search = dialog(report, "admin_report_search");
        Spinner currency = (Spinner) search.getView().findViewById(R.id.currency_spinner);
        CheckBox fullName = (CheckBox) search.getView().findViewById(R.id.show_fullname);
        // The currency list and the full-name setting load separately, so the test waits for three
        // currencies and an enabled checkbox before touching either.
        waitFor("currencies and setting", () -> currency.getCount() == 3 && fullName.isEnabled());
        fullName.setChecked(true);
        waitFor("show full name saved", () -> store.accounts.get(1).showFullName.equals("1"));
        // Position 2 is SGD here, the only currency the reloaded report shows.
        currency.setSelection(2);
        ((Button) search.getView().findViewById(R.id.from_btn)).setText(daysAgo(2));
        ((Button) search.getView().findViewById(R.id.to_btn)).setText(daysAgo(1));
        search.getView().findViewById(R.id.search_btn).performClick();

        // Passing the old adapter makes the wait last until the search has installed a new one.
        list = loaded(report, list.getAdapter());
        assertEquals("[SGD, Win, ali02 0.00, bob01 300.00, Total 300.00, Lose, bob -100.00, Total -100.00]",
                shown(list, ADMIN).toString());
        // After a search, the search button shows the chosen range as "from - to".
        assertEquals(daysAgo(2) + " - " + daysAgo(1), ((Button) report.findViewById(R.id.search_btn)).getText().toString());
    }

    @Test
    public void tappingAReportRowMessagesThatCustomerBySms() {
        AdminReportActivity report = openMenu(login("admin", "admin123"), "9", AdminReportActivity.class);
        ListView list = loaded(report, null);
        // The trailing space matches bob's own row but not bob01's.
        row(list, ADMIN, "bob ").performClick();
        SendMessageActivity send = next(report, SendMessageActivity.class);
        // A tap on one row sends just that account's id, 20.
        assertEquals("20", send.getIntent().getStringExtra("ids"));
        ListView customers = loaded(send, R.id.customers_list);
        assertEquals("[bob -40.00]", shown(customers, R.id.account_text, R.id.balance_text).toString());

        Spinner templates = (Spinner) send.findViewById(R.id.template_spinner);
        waitFor("templates", () -> templates.getAdapter() != null && templates.getAdapter().getCount() == 2);
        // Picking the second template copies template 2's text into the message box.
        templates.setSelection(1);
        waitFor("template text", () -> text(send, R.id.message_edit).equals(store.templates.get(2).msg));
        click(send, R.id.send_sms_btn);
        waitFor("sms sent", () -> "Message sent to 1 customer(s)".equals(alertText()));
        // The store records each SMS as "phone: text".
        assertTrue(store.sentSms.contains("0198765432: " + store.templates.get(2).msg));
    }

    @Test
    public void longPressedCustomersGetOneChatEachAndADeselectedOneNone() {
        AdminReportActivity report = openMenu(login("admin", "admin123"), "9", AdminReportActivity.class);
        ListView list = loaded(report, null);
        row(list, ADMIN, "ali ").performLongClick();
        row(list, ADMIN, "bob ").performLongClick();
        row(list, ADMIN, "chan").performLongClick();
        // A second long press on chan clears its selection, and the plain click that follows does
        // not select it again. Only ali and bob therefore go on to the send screen, as "10,20".
        row(list, ADMIN, "chan").performLongClick();
        row(list, ADMIN, "chan").performClick();
        // drawn again, as after scrolling away and back, the picked rows keep their highlight
        assertTrue(highlighted(row(list, ADMIN, "bob ")));
        assertFalse(highlighted(row(list, ADMIN, "chan")));
        click(report, R.id.send_btn);

        SendMessageActivity send = next(report, SendMessageActivity.class);
        assertEquals("10,20", send.getIntent().getStringExtra("ids"));
        ListView customers = loaded(send, R.id.customers_list);
        assertEquals("[ali 200.00, bob -40.00]", shown(customers, R.id.account_text, R.id.balance_text).toString());
        // With no template picked, the message box starts with template 1's text, which the test
        // then overwrites.
        waitFor("first template", () -> text(send, R.id.message_edit).equals(store.templates.get(1).msg));
        type(send, R.id.message_edit, "Please settle this week");
        click(send, R.id.send_chat_btn);
        waitFor("chats sent", () -> "Message sent to 2 customer(s)".equals(alertText()));
        // Exactly one chat with that text from account 1 must reach each selected account.
        assertEquals(1, chatsTo(10));
        assertEquals(1, chatsTo(20));
    }

    @Test
    public void bulkSendWithNothingSelectedIsRefused() {
        AdminReportActivity report = openMenu(login("admin", "admin123"), "9", AdminReportActivity.class);
        ListView list = loaded(report, null);
        click(report, R.id.send_btn);
        // With no row picked, the send button only shows this toast.
        waitForToast(report.getString(R.string.please_select_customers));

        row(list, ADMIN, "bob ").performLongClick();
        // A long press followed by a click on bob leaves nothing selected, so the second press is
        // refused as well.
        row(list, ADMIN, "bob ").performClick();
        // Clears earlier toasts so the wait below needs a toast raised by the second press.
        ShadowToast.reset();
        click(report, R.id.send_btn);
        waitForToast(report.getString(R.string.please_select_customers));
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void customerReportListsEntriesWithARunningBalanceForTheChosenDates() {
        CustomerReportActivity report = openMenu(login("ali", "ali123"), "8", CustomerReportActivity.class);
        ListView list = loaded(report, null);
        int[] ids = {R.id.content_text, R.id.balance_text};
        // Each currency starts with a B/F balance brought forward; under SGD a bets entry takes
        // the balance to -50.00.
        assertEquals("[MYR, B/F 270.00, SGD, B/F 0.00, Bets -50.00]", shown(list, ids).toString());

        // Dialogs shown before the search are skipped below, so only a progress dialog opened by
        // this search counts.
        int shown = ShadowDialog.getShownDialogs().size();
        click(report, R.id.search_btn);
        DialogFragment search = dialog(report, "winloss_date_search");
        // A ProgressDialog that has been shown and is no longer showing means the currency reply
        // has arrived.
        waitFor("currencies", () -> ShadowDialog.getShownDialogs().stream().skip(shown)
                .anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        Button from = (Button) search.getView().findViewById(R.id.from_btn);
        from.setText("");
        search.getView().findViewById(R.id.search_btn).performClick();
        // An empty from date is refused with this toast and no reload.
        waitForToast(report.getString(R.string.please_select_from_date));
        from.setText(daysAgo(3));
        search.getView().findViewById(R.id.search_btn).performClick();

        list = loaded(report, list.getAdapter());
        // From three days ago, MYR opens at 0.00 and the balance runs to 200.00, then 350.00, then
        // 270.00. It ends where the default range's B/F began.
        assertEquals("[MYR, B/F 0.00, Cash received 200.00, Bets 350.00, Bets 270.00, SGD, B/F 0.00, Bets -50.00]",
                shown(list, ids).toString());
    }

    @Test
    public void customerReportShowsNothingForAnEmptySuccessAndClosesOnABareError() {
        DashboardActivity dashboard = login("ali", "ali123");
        // A success reply with an empty body gives an empty list, not a closed screen.
        backend.route("j", r -> "OK%%");
        CustomerReportActivity empty = openMenu(dashboard, "8", CustomerReportActivity.class);
        assertEquals(0, loaded(empty, null).getAdapter().getCount());

        // An error reply with no message makes the report finish.
        backend.route("j", r -> "ER%%");
        CustomerReportActivity refused = openMenu(dashboard, "8", CustomerReportActivity.class);
        waitFor("the report closed", refused::isFinishing);
    }

    @Test
    public void customerReportCurrencyFilterKeepsOnlyThatCurrency() {
        CustomerReportActivity report = openMenu(login("ali", "ali123"), "8", CustomerReportActivity.class);
        ListView list = loaded(report, null);
        click(report, R.id.search_btn);
        DialogFragment search = dialog(report, "winloss_date_search");
        MultiSpinner currencies = (MultiSpinner) search.getView().findViewById(R.id.currency_multi_spinner);
        AlertDialog[] choices = new AlertDialog[1];
        // Clicks repeatedly until the choice dialog opens, since a click before the currencies
        // load shows nothing. ProgressDialog extends AlertDialog, so it has to be ruled out
        // explicitly.
        waitFor("currency choices", () -> {
            currencies.performClick();
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && !(latest instanceof ProgressDialog)
                    && (choices[0] = (AlertDialog) latest).isShowing();
        });
        assertEquals(2, choices[0].getListView().getCount());
        // Item 0 is MYR, which the spinner's text then shows.
        shadowOf(choices[0]).clickOnItem(0);
        choices[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("MYR chosen", () -> currencies.getText().toString().equals("MYR"));
        search.getView().findViewById(R.id.search_btn).performClick();

        list = loaded(report, list.getAdapter());
        int[] ids = {R.id.content_text, R.id.balance_text};
        assertEquals("[MYR, B/F 270.00]", shown(list, ids).toString());

        // Reopened, the dialog shows the MYR choice and searches with it when only a date changes.
        click(report, R.id.search_btn);
        // Waits for a new fragment instance, so the restored choice is read from the reopened
        // dialog and not the old one.
        waitFor("a new search dialog", () -> dialog(report, "winloss_date_search") != search);
        DialogFragment again = dialog(report, "winloss_date_search");
        waitFor("MYR restored", () -> ((MultiSpinner) again.getView().findViewById(R.id.currency_multi_spinner))
                .getText().toString().equals("MYR"));
        ((Button) again.getView().findViewById(R.id.from_btn)).setText(daysAgo(3));
        again.getView().findViewById(R.id.search_btn).performClick();

        list = loaded(report, list.getAdapter());
        // Changing only the from date keeps the MYR filter, giving the three-day MYR rows without
        // an SGD section.
        assertEquals("[MYR, B/F 0.00, Cash received 200.00, Bets 350.00, Bets 270.00]", shown(list, ids).toString());
    }

    @Test
    public void customerReportTotalRowShowsItsAmountAndBalance() {
        // The reply holds one MYR entry of -80 and one with id "-3" and an empty description,
        // which is shown as a Total row.
        backend.route("j", r -> "OK%%" + new JSONObject().put("MYR", new JSONArray()
                .put(reportEntry("7", "Bets", -80)).put(reportEntry("-3", "", -80))));
        CustomerReportActivity report = openMenu(login("ali", "ali123"), "8", CustomerReportActivity.class);
        ListView list = loaded(report, null);
        // For both rows, the amount column and the balance column each show -80.00.
        assertEquals("[MYR, Bets -80.00 -80.00, Total -80.00 -80.00]",
                shown(list, R.id.content_text, R.id.amount_text, R.id.balance_text).toString());
    }

    @Test
    public void aCurrencyReplyWithOnlyAnErrorStatusClosesTheReportSearches() {
        DashboardActivity dashboard = login("admin", "admin123");
        AdminReportActivity admin = openMenu(dashboard, "9", AdminReportActivity.class);
        loaded(admin, null);
        // A bare error reply on route "3" is expected to close the admin search dialog; route "o"
        // plays the same part for the customer search below.
        backend.route("3", r -> "ER%%");
        closedOnError(admin, "admin_report_search");

        CustomerReportActivity customer = openMenu(dashboard, "8", CustomerReportActivity.class);
        loaded(customer, null);
        backend.route("o", r -> "ER%%");
        closedOnError(customer, "winloss_date_search");
    }

    @Test
    public void theAdminReportSearchCancelledWhileLoadingIgnoresItsFailedSetting() {
        AdminReportActivity report = openMenu(login("admin", "admin123"), "9", AdminReportActivity.class);
        loaded(report, null);
        // Route "a3" now throws, so the setting request made by the search dialog can only end in
        // failure.
        backend.route("a3", r -> {
            throw new IllegalStateException("unavailable");
        });
        synchronized (store) { // the stand-in answers only after the cancel
            click(report, R.id.search_btn);
            waitFor("loading", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            // Kept so the test can check afterwards that cancelling the progress dialog cancelled
            // this request.
            RequestHandle currencies = currentRequest(CurrencyRequestClient.class);
            ShadowDialog.getLatestDialog().cancel();
            // Runs the cancel's pending main-looper work while the lock is still held.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("the cancel", currencies::isCancelled);
        }
        // Lets the failed reply be handled once the lock is released; it must not bring the search
        // dialog up.
        settle();
        assertNull(report.getSupportFragmentManager().findFragmentByTag("admin_report_search"));
    }

    @Test
    public void theCustomerWinLossSearchClosedBeforeItsSettingFailsIgnoresTheFailure() {
        DomainWinLossActivity domain = openMenu(login("admin", "admin123"), "6", DomainWinLossActivity.class);
        // Others is the row for entries with no site, and tapping it leads straight to the
        // customer list.
        tap(loaded(domain, null), WIN_LOSS, "Others");
        CustomerWinLossActivity customer = next(domain, CustomerWinLossActivity.class);
        loaded(customer, null);
        backend.route("a3", r -> {
            throw new IllegalStateException("unavailable");
        });
        synchronized (store) { // the stand-in answers only once the dialog is closed
            click(customer, R.id.search_btn);
            // The dialog is cancelled right away, before the failing reply can arrive.
            dialog(customer, "winloss_date_search").getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        assertNull(customer.getSupportFragmentManager().findFragmentByTag("winloss_date_search"));
    }

    @Test
    public void winLossDrillsDownFromDomainToACustomersTransactions() {
        DomainWinLossActivity domain = openMenu(login("admin", "admin123"), "6", DomainWinLossActivity.class);
        ListView list = loaded(domain, null);
        // Each row joins win, lose, turnover and total, and the grand total sums the domains; for
        // example, win is 0.00 + 0.00 + 60.00 = 60.00.
        assertEquals("[Alpha 0.00 -50.00 400.00 -50.00, Beta 0.00 0.00 0.00 0.00, Others 60.00 0.00 0.00 60.00,"
                + " Grand Total 60.00 -50.00 400.00 10.00]", shown(list, WIN_LOSS).toString());

        click(domain, R.id.search_btn);
        DialogFragment search = dialog(domain, "winloss_date_search");
        Button from = (Button) search.getView().findViewById(R.id.from_btn);
        from.setText("");
        search.getView().findViewById(R.id.search_btn).performClick();
        // An empty date is refused with this toast.
        waitForToast(domain.getString(R.string.please_select_date));
        from.setText(daysAgo(2));
        search.getView().findViewById(R.id.search_btn).performClick();
        list = loaded(domain, list.getAdapter());
        // From two days ago, the win total is 150.00 + 300.00 + 60.00 = 510.00 and the total is
        // 20.00 + 300.00 + 60.00 = 380.00.
        assertEquals("[Alpha 150.00 -130.00 2,000.00 20.00, Beta 300.00 0.00 2,000.00 300.00, Others 60.00 0.00 0.00 60.00,"
                + " Grand Total 510.00 -130.00 4,000.00 380.00]", shown(list, WIN_LOSS).toString());

        tap(list, WIN_LOSS, "Alpha");
        // Each tap opens the next level for the tapped row, going from domain to site group, site
        // member and then customer.
        SiteWinLossActivity site = next(domain, SiteWinLossActivity.class);
        list = loaded(site, null);
        assertEquals("[G1 150.00 -130.00 2,000.00 20.00, Grand Total 150.00 -130.00 2,000.00 20.00]",
                shown(list, WIN_LOSS).toString());

        tap(list, WIN_LOSS, "G1");
        SiteMemberWinLossActivity member = next(site, SiteMemberWinLossActivity.class);
        list = loaded(member, null);
        // The member rows add up to the G1 row: win is 150.00 + 0.00 and lose is -80.00 + -50.00 =
        // -130.00.
        assertEquals("[alpha-m1 150.00 -80.00 1,600.00 70.00, alpha-m2 0.00 -50.00 400.00 -50.00,"
                + " Grand Total 150.00 -130.00 2,000.00 20.00]", shown(list, WIN_LOSS).toString());

        tap(list, WIN_LOSS, "alpha-m1");
        CustomerWinLossActivity customer = next(member, CustomerWinLossActivity.class);
        list = loaded(customer, null);
        assertEquals("[ali01 150.00 -80.00 70.00, Grand Total 150.00 -80.00 70.00]", shown(list, CUSTOMER).toString());

        tap(list, CUSTOMER, "ali01");
        // The last level opens no list; it starts CustomerTransactionActivity, which is checked
        // only through its intent extras.
        Intent transactions = shadowOf(customer).getNextStartedActivity();
        assertEquals(CustomerTransactionActivity.class.getName(), transactions.getComponent().getClassName());
        // The extras carry the customer, account detail and member, together with the date range
        // in use, from two days ago to today.
        assertEquals("11 ali01 1 alpha-m1 " + daysAgo(2) + " " + daysAgo(0), String.join(" ",
                transactions.getStringExtra("cust_id"), transactions.getStringExtra("cust_name"),
                transactions.getStringExtra("accd_id"), transactions.getStringExtra("site_member"),
                transactions.getStringExtra("from_date"), transactions.getStringExtra("to_date")));
    }

    @Test
    public void entriesWithoutASiteShowByCustomerWhoseDialogSwitchesToFullNames() {
        DomainWinLossActivity domain = openMenu(login("admin", "admin123"), "6", DomainWinLossActivity.class);
        tap(loaded(domain, null), WIN_LOSS, "Others");
        CustomerWinLossActivity customer = next(domain, CustomerWinLossActivity.class);
        ListView list = loaded(customer, null);
        // Customers show by account name until the full-name setting is turned on.
        assertEquals("[bob 60.00 0.00 60.00, Grand Total 60.00 0.00 60.00]", shown(list, CUSTOMER).toString());

        click(customer, R.id.search_btn);
        WinLossCustomerDateSearchDialogFragment search = (WinLossCustomerDateSearchDialogFragment) dialog(customer, "winloss_date_search");
        CheckBox fullName = (CheckBox) search.getView().findViewById(R.id.show_fullname);
        waitFor("setting", fullName::isEnabled);
        fullName.setChecked(true);
        // The checkbox saves its setting on account 1 at once, before the search runs.
        waitFor("show full name saved", () -> store.accounts.get(1).showFullName.equals("1"));
        ((Button) search.getView().findViewById(R.id.from_btn)).setText(daysAgo(1));
        search.getView().findViewById(R.id.search_btn).performClick();

        list = loaded(customer, list.getAdapter());
        assertEquals("[Bob Tan 60.00 0.00 60.00, Grand Total 60.00 0.00 60.00]", shown(list, CUSTOMER).toString());
        // This screen puts spaces on both sides of the dash in its range, unlike the admin
        // report's " - ".
        assertEquals(daysAgo(1) + "  -  " + daysAgo(0), ((Button) customer.findViewById(R.id.search_btn)).getText().toString());
        tap(list, CUSTOMER, "Bob Tan");
        Intent transactions = shadowOf(customer).getNextStartedActivity();
        // Showing the full name changes only the label; the transactions intent still carries id
        // 20 and the account name bob.
        assertEquals("20 bob", transactions.getStringExtra("cust_id") + " " + transactions.getStringExtra("cust_name"));
    }

    @Test
    public void aWinAdjustmentMovesTheCustomerIntoWinAndRaisesTheWinLossTotals() {
        DashboardActivity dashboard = login("admin", "admin123");
        // the call the adjustment form makes (its screen is tested with the payments)
        boolean[] posted = new boolean[1];
        // Posts a W adjustment of 50 for account 20, dated today, straight through the request
        // client.
        PaymentRequestClient.adjustPayment(dashboard, prefs.getString("session_id", ""), prefs.getString("url", ""),
                "20", "50", "W", daysAgo(0), "", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                        // Only a body starting with "OK" counts as posted.
                        posted[0] = body.startsWith("OK");
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable error) {
                    }
                });
        waitFor("adjustment posted", () -> posted[0]);

        AdminReportActivity report = openMenu(dashboard, "9", AdminReportActivity.class);
        // bob's -40.00 plus the 50.00 win gives 10.00, so bob moves from Lose to Win and the SGD
        // lose total drops to -50.00.
        assertEquals("[MYR, Win, ali 200.00, ali01 70.00, chan 0.00, Total 270.00, Lose, Total 0.00,"
                + " SGD, Win, bob 10.00, bob01 300.00, Total 310.00, Lose, ali02 -50.00, Total -50.00]",
                shown(loaded(report, null), ADMIN).toString());

        DomainWinLossActivity domain = openMenu(dashboard, "6", DomainWinLossActivity.class);
        ListView list = loaded(domain, null);
        // Others rises from 60.00 to 110.00 by the same 50.00; index 2 is the third domain row.
        assertEquals("Others 110.00 0.00 0.00 110.00", shown(list, WIN_LOSS).get(2));
        tap(list, WIN_LOSS, "Others");
        CustomerWinLossActivity customer = next(domain, CustomerWinLossActivity.class);
        assertEquals("bob 110.00 0.00 110.00", shown(loaded(customer, null), CUSTOMER).get(0));
    }

    private static String daysAgo(int days) {
        // Returns today minus the given days, formatted with Store.DATE, the form these tests type
        // into the date buttons and compare against.
        return LocalDate.now().minusDays(days).format(Store.DATE);
    }

    private int chatsTo(int accId) {
        int count = 0;
        for (Store.Chat c : store.chats.values()) {
            // Counts only chats from account 1 that carry the bulk message, so any other chats in
            // the store are ignored.
            if (c.toId == accId && c.fromId == 1 && c.msg.equals("Please settle this week")) {
                count++;
            }
        }
        return count;
    }

    /** A customer report entry of the amount, whose balance is that amount too. */
    private static JSONObject reportEntry(String id, String desc, double amount) throws JSONException {
        // Every amount field gets the same value, so the row's amount and balance read alike.
        JSONObject entry = new JSONObject().put("ibal_id", id).put("ibal_desc", desc).put("ibal_wl", 0)
                .put("ibal_pr", amount).put("ibal_amount", amount).put("ibal_bal", amount);
        // The remaining keys are set to empty strings so that every listed field is present in the
        // entry.
        for (String key : new String[] {"ibal_type", "ibal_date", "reference", "ibal_spercent", "accd_name",
                "cur_currency", "creator", "ibal_timestamp", "ibal_sacc", "ibal_fdesc", "fm_desc"}) {
            entry.put(key, "");
        }
        return entry;
    }

    private static boolean highlighted(View row) {
        // Only a ColorDrawable of exactly this colour counts as highlighted.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == 0x80E67E22;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen's list gets an adapter other than the previous one. */
    private static ListView loaded(Activity activity, ListAdapter previous) {
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Because adapters are compared by identity, a reload is seen only when the screen sets a
        // new adapter. Passing null waits for the first one, and a null literal picks this
        // overload because null cannot be an int.
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter() != previous);
        return list;
    }

    private static ListView loaded(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // Used for lists with another id, where any adapter at all counts as loaded.
        waitFor("list", () -> list.getAdapter() != null);
        return list;
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // Polls until the fragment has been added, then returns it; the cast fails if the tag
        // names some other kind of fragment.
        waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the screen's search dialog, whose currency reply is an error: it closes with that toast. */
    private void closedOnError(AppCompatActivity activity, String tag) {
        ShadowToast.reset(); // the toast of an earlier search is not this one's
        synchronized (store) { // the stand-in answers only once the dialog is up
            click(activity, R.id.search_btn);
            dialog(activity, tag);
        }
        // The dialog must remove itself after the error reply.
        waitFor("dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // The bare error carries no message, so the latest toast's text is expected to be empty.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    /** Each row as shown: the texts of the given views that it has, joined by spaces. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are rebuilt with no recycled view, so every row is read, whether it is on
            // screen or not.
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                TextView view = (TextView) row.findViewById(id);
                // Missing or empty views are left out, so a header row yields just its one text
                // and a row with none of these texts yields an empty string.
                if (view != null && view.getText().length() > 0) {
                    texts.add(view.getText().toString());
                }
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static List<String> shown(ListView list, int... ids) {
        List<String> rows = rows(list, ids);
        // Drops rows that have no text at all.
        rows.removeIf(String::isEmpty);
        return rows;
    }

    /** The tappable part of the admin report row whose text starts so. */
    private static View row(ListView list, int[] ids, String start) {
        List<String> rows = rows(list, ids);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                // Returns background_view, the part of the row that takes clicks and long presses,
                // built afresh from the adapter.
                return list.getAdapter().getView(i, null, list).findViewById(R.id.background_view);
            }
        }
        throw new AssertionError("no row " + start + " in " + rows);
    }

    private static void tap(ListView list, int[] ids, String start) {
        List<String> rows = rows(list, ids);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                // Performs an item click through the ListView, with the position also used as the
                // row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + start + " in " + rows);
    }
}
