/*
 * SiteWinLoss is an immutable row of win, lose, turnover and total figures for one account,
 * labelled with a group.
 */
package com.telbevex.amsapp.model;

public class SiteWinLoss {

    /**
     * group is passed second in the constructor, before the four amounts.
     */
    private final String accName, group;
    private final double win, lose, turnover, total;

    public SiteWinLoss(String accName, String group, double win, double lose, double turnover, double total) {
        this.accName = accName;
        this.group = group;
        this.win = win;
        this.lose = lose;
        this.turnover = turnover;
        this.total = total;
    }

    public String getAccName() {
        return accName;
    }

    public String getGroup() {
        return group;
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
