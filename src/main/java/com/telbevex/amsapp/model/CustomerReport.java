/*
 * CustomerReport is a mutable record for one balance entry of a customer report. Every field is
 * set positionally by a single seventeen-argument constructor, and each field can be replaced
 * afterwards through its own setter. The class holds no derived values and checks nothing, so
 * whatever the constructor or a setter receives is returned unchanged by the matching getter.
 */
package com.telbevex.amsapp.model;

public class CustomerReport {

    /**
     * Most fields are Strings passed positionally. Swapping two adjacent String arguments in a
     * call to the constructor still compiles, and the values silently end up in the wrong fields.
     */
    private String balId;
    private String balType;
    private String balDate;
    private String reference;
    /**
     * The percent is kept as text, unlike the double balPercent in TransListing. Callers must
     * parse it themselves before doing any arithmetic.
     */
    private String balPercent;
    /**
     * These four amounts are the only numeric fields. They are stored as passed, and balWl and
     * balPr are not derived from each other or from balAmount.
     */
    private double balWl;
    private double balPr;
    private double balAmount;
    private double balBal;
    private String balDes;
    private String accdName;
    private String curCurr;
    private String creator;
    private String balTimestamp;
    private String balSacc;
    private String balFdesc;
    private String fmDesc;

    /**
     * The parameter order matches the field declaration order exactly. The four doubles sit
     * between balPercent and balDes.
     */
    public CustomerReport(String balId, String balType, String balDate, String reference, String balPercent, double balWl, double balPr, double balAmount, double balBal, String balDes, String accdName, String curCurr, String creator, String balTimestamp, String balSacc, String balFdesc, String fmDesc) {
        this.balId = balId;
        this.balType = balType;
        this.balDate = balDate;
        this.reference = reference;
        this.balPercent = balPercent;
        this.balWl = balWl;
        this.balPr = balPr;
        this.balAmount = balAmount;
        this.balBal = balBal;
        this.balDes = balDes;
        this.accdName = accdName;
        this.curCurr = curCurr;
        this.creator = creator;
        this.balTimestamp = balTimestamp;
        this.balSacc = balSacc;
        this.balFdesc = balFdesc;
        this.fmDesc = fmDesc;
    }

    public String getBalId() {
        return balId;
    }

    /**
     * Setters replace values with no validation, and null is accepted.
     */
    public void setBalId(String balId) {
        this.balId = balId;
    }

    public String getBalType() {
        return balType;
    }

    public void setBalType(String balType) {
        this.balType = balType;
    }

    public String getBalDate() {
        return balDate;
    }

    public void setBalDate(String balDate) {
        this.balDate = balDate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getBalPercent() {
        return balPercent;
    }

    /**
     * Any text is accepted here, including text that is not a number.
     */
    public void setBalPercent(String balPercent) {
        this.balPercent = balPercent;
    }

    public double getBalWl() {
        return balWl;
    }

    public void setBalWl(double balWl) {
        this.balWl = balWl;
    }

    public double getBalPr() {
        return balPr;
    }

    public void setBalPr(double balPr) {
        this.balPr = balPr;
    }

    public double getBalAmount() {
        return balAmount;
    }

    public void setBalAmount(double balAmount) {
        this.balAmount = balAmount;
    }

    public double getBalBal() {
        return balBal;
    }

    /**
     * This field is independent of balAmount, and changing one never updates the other.
     */
    public void setBalBal(double balBal) {
        this.balBal = balBal;
    }

    public String getBalDes() {
        return balDes;
    }

    public void setBalDes(String balDes) {
        this.balDes = balDes;
    }

    public String getAccdName() {
        return accdName;
    }

    public void setAccdName(String accdName) {
        this.accdName = accdName;
    }

    public String getCurCurr() {
        return curCurr;
    }

    public void setCurCurr(String curCurr) {
        this.curCurr = curCurr;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getBalTimestamp() {
        return balTimestamp;
    }

    /**
     * The timestamp is kept as a raw String, and no format is enforced.
     */
    public void setBalTimestamp(String balTimestamp) {
        this.balTimestamp = balTimestamp;
    }

    public String getBalSacc() {
        return balSacc;
    }

    public void setBalSacc(String balSacc) {
        this.balSacc = balSacc;
    }

    public String getBalFdesc() {
        return balFdesc;
    }

    public void setBalFdesc(String balFdesc) {
        this.balFdesc = balFdesc;
    }

    public String getFmDesc() {
        return fmDesc;
    }

    public void setFmDesc(String fmDesc) {
        this.fmDesc = fmDesc;
    }

}
