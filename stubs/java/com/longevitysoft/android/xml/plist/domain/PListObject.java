// Stand-in for the longevitysoft plist value base class; wraps dd-plist values.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public abstract class PListObject {

    /**
     * Wraps a dd-plist value: dict, array, string and integer have classes here; anything else
     * (booleans, reals, dates, data) gives null.
     */
    static PListObject wrap(NSObject value) {
        if (value instanceof NSDictionary) {
            return new Dict((NSDictionary) value);
        }
        if (value instanceof NSArray) {
            return new Array((NSArray) value);
        }
        if (value instanceof NSString) {
            return new String(((NSString) value).getContent());
        }
        if (value instanceof NSNumber && ((NSNumber) value).isInteger()) {
            return new Integer(((NSNumber) value).intValue());
        }
        return null;
    }
}
