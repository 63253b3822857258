// Stand-in for the longevitysoft plist array: indexed access over a dd-plist array.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;

public class Array extends PListObject {
    private final NSArray mArray;

    Array(NSArray array) {
        mArray = array;
    }

    public int size() {
        return mArray.count();
    }

    public PListObject get(int index) {
        return wrap(mArray.objectAtIndex(index));
    }
}
