/*
 * TodaysProcess is an immutable triple of an id, a name and a done flag held as text.
 */
package com.telbevex.amsapp.model;

public class TodaysProcess {

    /**
     * done is a String, and no parsing or check on its value is done here.
     */
    private final String accdId, accdName, done;
    public TodaysProcess(String accdId, String accdName, String done) {
        this.accdId = accdId;
        this.accdName = accdName;
        this.done = done;
    }

    public String getAccdId() {
        return accdId;
    }

    public String getAccdName() {
        return accdName;
    }

    public String getDone() {
        return done;
    }

}
