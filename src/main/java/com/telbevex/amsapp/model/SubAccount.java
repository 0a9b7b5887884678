/*
 * SubAccount is an immutable record of a customer's sub-account: its id, name, currency and
 * currency id, and a status code. The code is turned into a localized label on request.
 */
package com.telbevex.amsapp.model;

import android.content.Context;

import com.telbevex.amsapp.R;

public class SubAccount {

    private final String id, name, curCurrency, status, curId;

    public SubAccount(String id, String name, String curCurrency, String status, String curId) {
        this.id = id;
        this.name = name;
        this.curCurrency = curCurrency;
        this.status = status;
        this.curId = curId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCurCurrency() {
        return curCurrency;
    }

    /**
     * Uses the same mapping as Customer: only "A", "S" and "C" give resource strings, and anything
     * else gives "". A null status throws NullPointerException from the String switch.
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

    public String getCurId() {
        return curId;
    }

}
