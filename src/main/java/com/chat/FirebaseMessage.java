/*
 * Plain chat message record whose type defaults to "text".
 */
package com.chat;

public class FirebaseMessage {
    public String sender;
    public String content;
    public String id;
    public String type = "text";
    public long timestamp;
}
