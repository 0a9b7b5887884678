/*
 * Reminder describes one reminder. Its two constructors fill separate groups of fields: one sets
 * the list summary (dayPick, typeText, isUnread), and the other sets the schedule and contact
 * details. Fields outside the chosen constructor's group stay null, or false for isUnread, so
 * getters must be read according to how the object was built.
 */
package com.telbevex.amsapp.model;

public class Reminder {

    private final String id, name, type;
    /**
     * These fields are not final, but no setter is shown, so only the constructors assign them.
     */
    private String remDayWeek1, remDayWeek2, remDayMonth1, remDayMonth2, remDaySel, remDaySel2, remarks, remSms, remApps, remPhone, dayPick, typeText;
    /**
     * isUnread defaults to false when the schedule constructor is used.
     */
    private boolean isUnread;
    
    /**
     * Leaves every rem* field and remarks null.
     */
    public Reminder(String id, String name, String type, String dayPick, String typeText, boolean isUnread) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.dayPick = dayPick;
        this.typeText = typeText;
        this.isUnread = isUnread;
    }

    /**
     * Leaves dayPick and typeText null and isUnread false. The week, month and selection values
     * and the sms, apps and phone values are kept as raw Strings with no checks.
     */
    public Reminder(String id, String name, String type, String remDayWeek1, String remDayWeek2, String remDayMonth1, String remDayMonth2, String remDaySel, String remDaySel2, String remarks, String remSms, String remApps, String remPhone) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.remDayWeek1 = remDayWeek1;
        this.remDayWeek2 = remDayWeek2;
        this.remDayMonth1 = remDayMonth1;
        this.remDayMonth2 = remDayMonth2;
        this.remDaySel = remDaySel;
        this.remDaySel2 = remDaySel2;
        this.remarks = remarks;
        this.remSms = remSms;
        this.remApps = remApps;
        this.remPhone = remPhone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDayPick() {
        return dayPick;
    }

    public String getTypeText() {
        return typeText;
    }

    public String getRemDayWeek1() {
        return remDayWeek1;
    }

    public String getRemDayWeek2() {
        return remDayWeek2;
    }

    public String getRemDayMonth1() {
        return remDayMonth1;
    }

    public String getRemDayMonth2() {
        return remDayMonth2;
    }

    public String getRemDaySel() {
        return remDaySel;
    }

    public String getRemDaySel2() {
        return remDaySel2;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getRemSms() {
        return remSms;
    }

    public String getRemApps() {
        return remApps;
    }

    public String getRemPhone() {
        return remPhone;
    }

    /**
     * Returns false for any reminder built with the second constructor.
     */
    public boolean isUnread() {
        return isUnread;
    }

}
