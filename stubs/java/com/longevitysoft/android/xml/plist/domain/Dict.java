// Stand-in for the longevitysoft plist dict: typed look-ups over a dd-plist dictionary.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class Dict extends PListObject {
    private final NSDictionary mDict;

    Dict(NSDictionary dict) {
        mDict = dict;
    }

    /** The value under key, or null when absent or of a kind without a class here. */
    public PListObject getConfigurationObject(java.lang.String key) {
        return wrap(mDict.objectForKey(key));
    }

    /** The array under key, or null when absent or not an array. */
    public Array getConfigurationArray(java.lang.String key) {
        PListObject value = getConfigurationObject(key);
        return value instanceof Array ? (Array) value : null;
    }

    /** The string under key, or null when absent or not a string. */
    public String getConfiguration(java.lang.String key) {
        PListObject value = getConfigurationObject(key);
        return value instanceof String ? (String) value : null;
    }

    /** The integer under key, or null when absent or not an integer. */
    public Integer getConfigurationInteger(java.lang.String key) {
        PListObject value = getConfigurationObject(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    /** The boolean under key; false when absent or not a boolean. */
    public Boolean getConfigurationBoolean(java.lang.String key) {
        NSObject value = mDict.objectForKey(key);
        if (value instanceof NSNumber && ((NSNumber) value).isBoolean()) {
            return Boolean.valueOf(((NSNumber) value).boolValue());
        }
        return Boolean.FALSE;
    }

    /** The string under key, or def when absent or not a string. */
    public java.lang.String getConfigurationWithDefault(java.lang.String key,
            java.lang.String def) {
        String value = getConfiguration(key);
        return value != null ? value.getValue() : def;
    }
}
