/*
 * TransListing is an immutable serializable record of one transaction listing row, with text
 * fields, four double amounts and two integer codes. Its single piece of logic turns the allowView
 * integer into a boolean.
 */
package com.telbevex.amsapp.model;

import java.io.Serializable;

public class TransListing implements Serializable {

    private final String balId, balType, balDate, reference, balDesc, accdName, curCurr, creator, balTimestamp, balSacc, balFdesc, fmDesc, accLogin;
    /**
     * balPercent is a double here, while CustomerReport keeps the same field as a String.
     */
    private final double balPercent, balWl, balPr, balAmount;
    /**
     * No mapping is shown for balStatus; getBalStatus returns the raw integer.
     */
    private final int allowView, balStatus;

    /**
     * The constructor order differs from the field declarations. Twelve Strings come first, then
     * the four doubles, then accLogin, then allowView and balStatus.
     */
    public TransListing(String balId, String balType, String balDate, String reference, String balDesc, String accdName, String curCurr, String creator, String balTimestamp, String balSacc, String balFdesc, String fmDesc, double balPercent, double balWl, double balPr, double balAmount, String accLogin, int allowView, int balStatus) {
        this.balId = balId;
        this.balType = balType;
        this.balDate = balDate;
        this.reference = reference;
        this.balDesc = balDesc;
        this.accdName = accdName;
        this.curCurr = curCurr;
        this.creator = creator;
        this.balTimestamp = balTimestamp;
        this.balSacc = balSacc;
        this.balFdesc = balFdesc;
        this.fmDesc = fmDesc;
        this.balPercent = balPercent;
        this.balWl = balWl;
        this.balPr = balPr;
        this.balAmount = balAmount;
        this.accLogin = accLogin;
        this.allowView = allowView;
        this.balStatus = balStatus;
    }

    public String getBalId() {
        return balId;
    }

    public String getBalType() {
        return balType;
    }

    public String getBalDate() {
        return balDate;
    }

    public String getReference() {
        return reference;
    }

    public String getBalDesc() {
        return balDesc;
    }

    public String getAccdName() {
        return accdName;
    }

    public String getCurCurr() {
        return curCurr;
    }

    public String getCreator() {
        return creator;
    }

    public String getBalTimestamp() {
        return balTimestamp;
    }

    public String getBalSacc() {
        return balSacc;
    }

    public String getBalFdesc() {
        return balFdesc;
    }

    public String getFmDesc() {
        return fmDesc;
    }

    public double getBalPercent() {
        return balPercent;
    }

    public double getBalWl() {
        return balWl;
    }

    public double getBalPr() {
        return balPr;
    }

    public double getBalAmount() {
        return balAmount;
    }

    public String getAccLogin() {
        return accLogin;
    }

    /**
     * Only the exact value 1 counts as allowed. For example, 0, 2 and -1 all give false.
     */
    public boolean isAllowView() {
        return allowView == 1;
    }

    public int getBalStatus() {
        return balStatus;
    }

}
