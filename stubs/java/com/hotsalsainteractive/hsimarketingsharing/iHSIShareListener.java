// Stand-in for the Hot Salsa Interactive marketing-sharing listener: told which app the user shared to.
package com.hotsalsainteractive.hsimarketingsharing;

public interface iHSIShareListener {
    void shareClicked(String packagename, long time);
}
