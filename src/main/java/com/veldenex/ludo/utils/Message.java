/*
 * Holds one message's game id, sender, image URL, text and timestamp in public fields; toString
 * lists each field on its own labelled line.
 */
package com.veldenex.ludo.utils;

public class Message {

    public String gameId;
    public String senderId;
    public String senderName;
    public String imgUrl;
    public String message;
    public long timeStamp;

    @Override
    public String toString() {
        return "Game Id : " + gameId + " \nId : " + senderId + " \nName : " + senderName + "\nImgUrl : " + imgUrl + "\nMessage : " + message + "\nTime Stamp : " + timeStamp;
    }
}
