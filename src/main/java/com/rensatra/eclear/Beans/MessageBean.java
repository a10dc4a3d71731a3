package com.rensatra.eclear.Beans;

/**
 * One broker message from ping-pong: its time, type (e.g. "FIL", "CXL") and text.
 */
public class MessageBean {
    private String time;
    private String type;
    private String message;

    /**
     * Time, type and text joined, so the same text sent at another time is a new message.
     */
    public String getKey() {
        return time + ":" + type + ":" + message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
