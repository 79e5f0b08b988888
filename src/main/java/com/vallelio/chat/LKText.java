package com.vallelio.chat;

/**
 * Text of a UID label.
 */
public class LKText {

    /** "LK" followed by the uid, so "10001" gives "LK10001". */
    public static String lk(String uid) {
        return "LK" + uid;
    }
}
