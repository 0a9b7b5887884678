/*
 * AdminReport holds one row of an admin report: an account's display and login names, six amounts,
 * the currency name and the account id. Two further amounts, wl and pr, are worked out once in the
 * constructor from the amounts passed in. The names and the six amounts can be changed through
 * setters. The type, currency name and account id are fixed when the object is built.
 */
package com.telbevex.amsapp.model;

public class AdminReport {

    private final int type;
    private String displayName, loginName;
    /**
     * wl and pr have no setters, and the constructor is the only place that assigns them.
     */
    private double bf, sw, sl, sp, sr, total, wl, pr;
    private final String currencyName;
    private final String accId;

    public AdminReport(int type, String displayName, String loginName, double bf, double sw, double sl, double sp, double sr, double total, String currencyName, String accId) {
        this.type = type;
        this.displayName = displayName;
        this.loginName = loginName;
        this.bf = bf;
        this.sw = sw;
        this.sl = sl;
        this.sp = sp;
        this.sr = sr;
        this.total = total;
        this.currencyName = currencyName;
        this.accId = accId;
        // Both sums are taken once, here. setSw, setSl, setSp and setSr later leave wl and pr at
        // their construction-time values. For example, sw = 120.5 and sl = -30 give wl = 90.5, and
        // wl stays 90.5 even after setSw(200).
        this.wl = sw + sl;
        this.pr = sr + sp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public double getBf() {
        return bf;
    }

    public void setBf(double bf) {
        this.bf = bf;
    }

    public double getSw() {
        return sw;
    }

    public void setSw(double sw) {
        this.sw = sw;
    }

    public double getSl() {
        return sl;
    }

    public void setSl(double sl) {
        this.sl = sl;
    }

    public double getSp() {
        return sp;
    }

    public void setSp(double sp) {
        this.sp = sp;
    }

    public double getSr() {
        return sr;
    }

    public void setSr(double sr) {
        this.sr = sr;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getType() {
        return type;
    }

    public double getPr() {
        return pr;
    }

    public double getWl() {
        return wl;
    }

    public String getAccId() {
        return accId;
    }

}
