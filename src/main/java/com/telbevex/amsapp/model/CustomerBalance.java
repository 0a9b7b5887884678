/*
 * CustomerBalance is an immutable pairing of an account's id and names with one balance amount.
 */
package com.telbevex.amsapp.model;

public class CustomerBalance {

    private final String id, loginName, displayName;
    /**
     * The balance is stored exactly as passed in, with no rounding.
     */
    private final double balance;
    
    public CustomerBalance(String id, String loginName, String displayName, double balance) {
        this.id = id;
        this.loginName = loginName;
        this.displayName = displayName;
        this.balance = balance;
    }

    public String getId() {
        return id;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getBalance() {
        return balance;
    }
    
}
