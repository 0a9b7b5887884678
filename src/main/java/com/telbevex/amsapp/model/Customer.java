/*
 * Customer groups an account's fixed details with a growing list of SubAccount entries, which
 * callers append one at a time. Both Customer and SubAccount turn the same one-letter status code
 * into a localized label through an Android Context.
 */
package com.telbevex.amsapp.model;

import android.content.Context;

import com.telbevex.amsapp.R;

import java.util.ArrayList;

public class Customer {

    private final String id, name, mobile, status, remarks, loginName, curCode, curCurrency;
    /**
     * The list is created empty and is never replaced. getSubAccounts hands out this same list, so
     * changes made by callers are visible here.
     */
    private final ArrayList<SubAccount> subAccounts = new ArrayList<>();

    public Customer(String id, String name, String mobile, String status, String remarks, String loginName, String curCode, String curCurrency) {
        this.id = id;
        this.name = name;
        this.mobile = mobile;
        this.status = status;
        this.remarks = remarks;
        this.loginName = loginName;
        this.curCode = curCode;
        this.curCurrency = curCurrency;
    }

    /**
     * Adds to the list through the getter. There is no duplicate check, so adding the same entry
     * twice stores it twice.
     */
    public void addSubAccount(SubAccount subAccount) {
        getSubAccounts().add(subAccount);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Only "A", "S" and "C" map to string resources, and any other code gives "". A null status
     * throws NullPointerException, because a switch on a String dereferences it.
     */
    public String getStatus(Context context) {
        switch (status) {
            case "A":
                return context.getString(R.string.active);
            case "S":
                return context.getString(R.string.suspended);
            case "C":
                return context.getString(R.string.closed);
            default:
                return "";
        }
    }

    public String getRemarks() {
        return remarks;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getCurCode() {
        return curCode;
    }

    public String getCurCurrency() {
        return curCurrency;
    }

    public ArrayList<SubAccount> getSubAccounts() {
        return subAccounts;
    }

}
