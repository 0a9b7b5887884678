package com.telbevex.amsapp.model;

/**
 * A ready-made message text with its title, immutable once built.
 */
public class MessageTemplate {

    private final String id, title, message;

    public MessageTemplate(String id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
