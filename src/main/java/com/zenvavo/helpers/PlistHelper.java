/*
 * Parses a plist XML string once, in the constructor, and keeps the results for the getters. The
 * root dictionary's "settings" dictionary supplies the version and the verified flag. The content
 * is then read in one of two shapes. A non-empty "videoSets" array becomes PlistSetElement entries
 * and sets mHasSets. Otherwise "videoGroups" becomes PlistElement entries, each built from its
 * dictionary and its "inApp" value, so only one of the two lists is filled for a given plist.
 */
package com.zenvavo.helpers;

import android.content.Context;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.zenvavo.utils.IoUtils;
import com.zenvavo.utils.PlistElement;
import com.zenvavo.utils.PlistSetElement;

import java.util.ArrayList;

public class PlistHelper {
    private String mPlistSource;

    private PListXMLParser mParserPList;

    private int mVersion;
    private boolean mVerified;

    private boolean mHasSets = false;
    private ArrayList<PlistSetElement> mSets = new ArrayList<PlistSetElement>();
    private ArrayList<PlistElement> mElements = new ArrayList<PlistElement>();

	public PlistHelper(String _plist) {
        mPlistSource = _plist;

        PListXMLHandler handler = new PListXMLHandler();
        this.mParserPList = new PListXMLParser();
        this.mParserPList.setHandler(handler);
        this.mParserPList.parse(mPlistSource);
        // The handler is read back from the parser to get the tree, which exists only after parse
        // has run, so this must follow the parse call.
        PList actualPList = ((PListXMLHandler)mParserPList.getHandler()).getPlist();

        //Lets get the Plist version info
        Dict settings = (Dict)((Dict)actualPList.getRootElement()).getConfigurationObject("settings");
        mVersion = settings.getConfigurationInteger("version").getValue();
        mVerified = settings.getConfigurationBoolean("verified");

        Array mArray = ((Dict)actualPList.getRootElement()).getConfigurationArray("videoSets");
        //Lets see if we are dealing with a set or not.
        if (mArray != null && mArray.size() > 0) {
            mHasSets = true;

            for (int i = 0; i < mArray.size(); i++) {
                Dict set = (Dict) mArray.get(i);
                PlistSetElement tempElement = new PlistSetElement(set);
                mSets.add(tempElement);
            }
        } else {
            mArray = ((Dict)actualPList.getRootElement()).getConfigurationArray("videoGroups");
            for (int i = 0; i < mArray.size(); i++){
                Dict tempVideo = (Dict) mArray.get(i);
                PlistElement tempElement = new PlistElement(tempVideo, tempVideo.getConfiguration("inApp").getValue());
                mElements.add(tempElement);
            }
        }
	}

    public PlistHelper(Context _context) {
        // Reads the bundled asset "xml/image_plist.plist" into a string and parses it through the
        // string constructor.
        this(IoUtils.getStringFromAssets(_context, "xml/image_plist.plist"));
    }

    public boolean getHasSets() {
        return mHasSets;
    }

    /**
     * Returns false whenever the plist had no sets; otherwise whichSet indexes getSetElements and
     * must be within that list's range.
     */
    public boolean getNumberPosters(int whichSet) {
        if (mHasSets)
            return mSets.get(whichSet).getNumberPosters();
        else
            return false;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean verified) {
        this.mVerified = verified;
    }

    /**
     * Returns the live list, so caller changes are seen by this helper; it stays empty when the
     * plist used sets.
     */
    public ArrayList<PlistElement> getElements() {
        return mElements;
    }

    public ArrayList<PlistSetElement> getSetElements(){
        return mSets;
    }

    public void setElements(ArrayList<PlistElement> elements) {
        this.mElements = elements;
    }
}
