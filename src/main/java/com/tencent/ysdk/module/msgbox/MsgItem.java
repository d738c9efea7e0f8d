package com.tencent.ysdk.module.msgbox;

/**
 * A message for MsgBoxApiImpl to show: its type and text.
 */
public class MsgItem {
    private int mMessageType;
    private String mText;

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
