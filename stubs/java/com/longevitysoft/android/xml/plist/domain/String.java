// Stand-in for the longevitysoft plist string value.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private final java.lang.String mValue;

    String(java.lang.String value) {
        mValue = value;
    }

    public java.lang.String getValue() {
        return mValue;
    }
}
