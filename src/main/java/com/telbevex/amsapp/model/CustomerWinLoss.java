/*
 * CustomerWinLoss is an immutable row of per-account win and loss figures: login, currency code,
 * display name and id, plus a rate, win, lose, turnover and total.
 */
package com.telbevex.amsapp.model;

public class CustomerWinLoss {

    private final String accLogin, curCode, accDisplayname, accId;
    /**
     * total is stored as given rather than computed from win and lose, so it need not equal any
     * sum of them.
     */
    private final double curRate, win, lose, turnover, total;

    /**
     * The four Strings come first, then the five doubles in field order: curRate, win, lose,
     * turnover, total.
     */
    public CustomerWinLoss(String accLogin, String curCode, String accDisplayname, String accId, double curRate, double win, double lose, double turnover, double total) {
        this.accLogin = accLogin;
        this.curCode = curCode;
        this.accDisplayname = accDisplayname;
        this.accId = accId;
        this.curRate = curRate;
        this.win = win;
        this.lose = lose;
        this.turnover = turnover;
        this.total = total;
    }

    public String getAccLogin() {
        return accLogin;
    }

    public String getCurCode() {
        return curCode;
    }

    public String getAccDisplayname() {
        return accDisplayname;
    }

    public String getAccId() {
        return accId;
    }

    public double getCurRate() {
        return curRate;
    }

    public double getWin() {
        return win;
    }

    public double getLose() {
        return lose;
    }

    public double getTurnover() {
        return turnover;
    }

    public double getTotal() {
        return total;
    }

}
