/*
 * Transaction is an immutable serializable record of one transaction. Apart from the double
 * balance, every value, including the numeric-looking ones, is kept as an unparsed String.
 */
package com.telbevex.amsapp.model;

import java.io.Serializable;

public class Transaction implements Serializable {

    /**
     * percent, wl, pr and rate are Strings, so callers must parse them before doing any
     * arithmetic, and a value that is not a number only fails at that point.
     */
    private final String dateEpoch, desc, percent, wl, pr, desc2, accountName, sacc, method, desc3, rate, type;
    private final double balance;
    
    /**
     * balance is the second argument, between dateEpoch and desc, and the remaining eleven Strings
     * follow in field order.
     */
    public Transaction(String dateEpoch, double balance, String desc, String percent, String wl, String pr, String desc2, String accountName, String sacc, String method, String desc3, String rate, String type) {
        this.dateEpoch = dateEpoch;
        this.balance = balance;
        this.desc = desc;
        this.percent = percent;
        this.wl = wl;
        this.pr = pr;
        this.desc2 = desc2;
        this.accountName = accountName;
        this.sacc = sacc;
        this.method = method;
        this.desc3 = desc3;
        this.rate = rate;
        this.type = type;
    }

    public double getBalance() {
        return balance;
    }

    public String getDesc() {
        return desc;
    }

    public String getPercent() {
        return percent;
    }

    public String getWl() {
        return wl;
    }

    public String getPr() {
        return pr;
    }

    public String getDesc2() {
        return desc2;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSacc() {
        return sacc;
    }

    public String getMethod() {
        return method;
    }

    public String getDesc3() {
        return desc3;
    }

    public String getRate() {
        return rate;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the raw text. Converting it to a date is left to the caller.
     */
    public String getDateEpoch() {
        return dateEpoch;
    }

}
