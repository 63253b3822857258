// Stand-in for the longevitysoft plist XML parser: the parsing is done by dd-plist, the result goes to the handler.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.StringReader;

public class PListXMLParser {
    private PListXMLHandler mHandler;

    public void setHandler(PListXMLHandler handler) {
        mHandler = handler;
    }

    public PListXMLHandler getHandler() {
        return mHandler;
    }

    /** Parses an XML plist; throws IllegalArgumentException when the text is not one. */
    public void parse(String xml) {
        if (mHandler == null) {
            throw new IllegalStateException("no handler set");
        }
        if (xml == null) {
            throw new IllegalArgumentException("no plist text");
        }
        NSObject root;
        try {
            root = XMLPropertyListParser.parse(new StringReader(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a readable XML plist", e);
        }
        mHandler.setPlist(new PList(root));
    }
}
