/*
 * WinLoss is an immutable row of win, lose, turnover and total amounts for one account, identified
 * by id and name.
 */
package com.telbevex.amsapp.model;

public class WinLoss {

    private final String accdId, accdName;
    private final double win, lose, turnover, total;

    /**
     * The id comes before the name, and the amounts are stored as given without any check that
     * total matches win and lose.
     */
    public WinLoss(String accdId, String accdName, double win, double lose, double turnover, double total) {
        this.accdId = accdId;
        this.accdName = accdName;
        this.win = win;
        this.lose = lose;
        this.turnover = turnover;
        this.total = total;
    }

    public String getAccdId() {
        return accdId;
    }

    public String getAccdName() {
        return accdName;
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
