/*
 * Holds the eight string fields of one message, all set by the constructor; only the two names,
 * the text and the timestamp have getters.
 */
package com.telbevex.amsapp.model;

/**
 * One chat message between two accounts, immutable once built.
 */
public class ChatHistory {

    /**
     * The ids, status and timestamp are kept as plain strings; nothing here parses or checks them.
     */
    private final String id, fromAccId, fromAccName, toAccId, toAccName, message, timestamp, status;

    public ChatHistory(String id, String fromAccId, String fromAccName, String toAccId, String toAccName, String message, String timestamp, String status) {
        this.id = id;
        this.fromAccId = fromAccId;
        this.fromAccName = fromAccName;
        this.toAccId = toAccId;
        this.toAccName = toAccName;
        this.message = message;
        this.timestamp = timestamp;
        this.status = status;
    }

    public String getFromAccName() {
        return fromAccName;
    }

    public String getToAccName() {
        return toAccName;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }

}
