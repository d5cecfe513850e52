/*
 * Holds one received SMS as a Serializable value: its text, sender address, timestamp in
 * milliseconds, contact, contact image bytes and a history, all set by the constructor and kept in
 * public fields.
 */
package com.cymenex.coffee.models;

import java.io.Serializable;
import java.util.List;

public class ReceivedSms implements Serializable {

    public ReceivedSms(String message, String address, long timestampMillis, AWContact contact, byte[] contactImage, History history) {
        this.message = message;
        this.address = address;
        this.timestampMillis = timestampMillis;
        this.contact = contact;
        this.contactImage = contactImage;
        this.history = history;
    }

    public String message;
    public String address;
    public long timestampMillis;
    public AWContact contact;
    public byte[] contactImage;
    public History history;

    /**
     * Has no constructor, so its lists start null and truncated starts false until a caller sets
     * them.
     */
    public static class History implements Serializable {
        public boolean truncated;
        public List<String> senders;
        public List<String> messages;
    }
}
