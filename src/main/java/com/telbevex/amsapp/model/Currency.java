/*
 * Currency is an immutable serializable record of one currency: its ids, names and codes, text,
 * domain and a numeric rate. Its single piece of logic decides from the domain field whether it
 * counts as the base currency.
 */
package com.telbevex.amsapp.model;

import java.io.Serializable;

public class Currency implements Serializable {

    private final int id;
    private final String currency, domain, description, text, domainId, curCode;
    private final double rate;
    
    public Currency(int id, String currency, String domain, String description, String text, double rate, String domainId, String curCode) {
        this.id = id;
        this.currency = currency;
        this.domain = domain;
        this.description = description;
        this.text = text;
        this.rate = rate;
        this.domainId = domainId;
        this.curCode = curCode;
    }
    
    /**
     * A missing, empty or literal "null" domain all count as base. For example, domain "null"
     * returns true and "abc" returns false. The null test runs first, so isEmpty is never called
     * on null.
     */
    public boolean isBaseCurrency(){
        return domain == null || domain.isEmpty() || "null".equals(domain);
    }

    public int getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDomain() {
        return domain;
    }

    public String getDescription() {
        return description;
    }

    public String getText() {
        return text;
    }

    public double getRate() {
        return rate;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getCurCode() {
        return curCode;
    }

}
