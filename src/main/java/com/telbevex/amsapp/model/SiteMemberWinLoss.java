/*
 * SiteMemberWinLoss is an immutable row of win, lose, turnover and total figures for one named
 * account.
 */
package com.telbevex.amsapp.model;

public class SiteMemberWinLoss {

    private final String accName;
    private final double win, lose, turnover, total;

    /**
     * All four amounts are stored as given, and total is not recomputed from the others.
     */
    public SiteMemberWinLoss(String accName, double win, double lose, double turnover, double total) {
        this.accName = accName;
        this.win = win;
        this.lose = lose;
        this.turnover = turnover;
        this.total = total;
    }

    public String getAccName() {
        return accName;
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
