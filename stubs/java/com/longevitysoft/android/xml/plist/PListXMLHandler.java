// Stand-in for the longevitysoft plist handler: holds the plist of the last parse.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {
    private PList mPlist;

    public PList getPlist() {
        return mPlist;
    }

    void setPlist(PList plist) {
        mPlist = plist;
    }
}
