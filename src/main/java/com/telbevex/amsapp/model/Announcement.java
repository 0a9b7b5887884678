/*
 * Announcement carries a message in two languages, enMsg and zhMsg, which are fixed at
 * construction. Each of its three constructors fills a different subset of the optional id, date
 * and type fields, so a reader must expect nulls in whichever fields its constructor left out.
 */
package com.telbevex.amsapp.model;

import java.io.Serializable;

public class Announcement implements Serializable {

    private String id, date;
    private final String enMsg, zhMsg;
    private AnnouncementType mType;

    /**
     * id and date stay null with this constructor.
     */
    public Announcement(String enMsg, String zhMsg, AnnouncementType mType) {
        this.enMsg = enMsg;
        this.zhMsg = zhMsg;
        this.mType = mType;
    }
    /**
     * This constructor leaves both mType and date null.
     */
    public Announcement(String id, String enMsg, String zhMsg) {
        this.enMsg = enMsg;
        this.zhMsg = zhMsg;
        this.id = id;
    }
    public Announcement(String id, String enMsg, String zhMsg, String date) {
        this.enMsg = enMsg;
        this.zhMsg = zhMsg;
        this.id = id;
        this.date = date;
    }

    public String getEnMsg() {
        return enMsg;
    }

    public String getZhMsg() {
        return zhMsg;
    }

    public AnnouncementType getmType() {
        return mType;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    /**
     * getmType returns one of these values only if the first constructor was used.
     */
    public enum AnnouncementType {COMPANY, PRIVATE}

}
