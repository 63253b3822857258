// Stand-in for the longevitysoft parsed plist: gives its root element.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSObject;

public class PList {
    private final PListObject mRoot;

    public PList(NSObject root) {
        mRoot = PListObject.wrap(root);
    }

    public PListObject getRootElement() {
        return mRoot;
    }
}
