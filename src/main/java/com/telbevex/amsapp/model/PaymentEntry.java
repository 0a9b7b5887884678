/*
 * PaymentEntry is an immutable row of an account's payment figures: ids, currency and display
 * name, a rate, eight amounts and a balance. Unlike AdminReport, it takes wl and pr ready-made
 * from the caller instead of deriving them.
 */
package com.telbevex.amsapp.model;

public class PaymentEntry {

    private final String accountId, accountLogin, currency, displayName;
    /**
     * The field declaration order here is not the constructor order, so when reading a call,
     * follow the parameter list.
     */
    private final double curRate, bf, sr, sp, sl, sw, wl, pr, balance;

    /**
     * pr comes before wl in the parameters: the eleventh argument is pr and the twelfth is wl.
     * Passing them in declaration order swaps them silently, because both are doubles.
     */
    public PaymentEntry(String accountId, String accountLogin, String currency, String displayName, double curRate, double bf, double sr, double sp, double sl, double sw, double pr, double wl, double balance) {
        this.accountId = accountId;
        this.accountLogin = accountLogin;
        this.currency = currency;
        this.displayName = displayName;
        this.curRate = curRate;
        this.bf = bf;
        this.sr = sr;
        this.sp = sp;
        this.sl = sl;
        this.sw = sw;
        this.pr = pr;
        this.wl = wl;
        this.balance = balance;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountLogin() {
        return accountLogin;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getCurRate() {
        return curRate;
    }

    public double getBf() {
        return bf;
    }

    public double getSr() {
        return sr;
    }

    public double getSp() {
        return sp;
    }

    public double getSl() {
        return sl;
    }

    public double getSw() {
        return sw;
    }

    public double getPr() {
        return pr;
    }

    public double getWl() {
        return wl;
    }

    public double getBalance() {
        return balance;
    }

}
