// Stand-in for the longevitysoft plist integer value.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final java.lang.Integer mValue;

    Integer(int value) {
        mValue = java.lang.Integer.valueOf(value);
    }

    public java.lang.Integer getValue() {
        return mValue;
    }
}
