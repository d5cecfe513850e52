/*
 * Serializable pair of destination address and message text; fromArrayList wraps plain strings
 * into messages whose address stays null.
 */
package com.cymenex.coffee.models;

import java.io.Serializable;
import java.util.ArrayList;

public class AWSMSMessage implements Serializable {
    public String address;
    public String message;

    /**
     * Identity-based hash, not derived from address or message.
     */
    public int getSMSMessageID() {
        return super.hashCode();
    }

    /**
     * Keeps input order; an empty list gives an empty result, and a null list throws.
     */
    public static ArrayList<AWSMSMessage> fromArrayList(ArrayList<String> messageArray)
    {
        ArrayList<AWSMSMessage> messageArrayList = new ArrayList<AWSMSMessage>();
        if (messageArray.size() > 0) {
            messageArrayList = new ArrayList<AWSMSMessage>();
            for (String message : messageArray)
            {
                AWSMSMessage theSms = new AWSMSMessage();
                theSms.message = message;
                messageArrayList.add(theSms);
            }
        }

        return messageArrayList;
    }
}
