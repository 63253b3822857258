// Stand-in for the AerServ ad SDK event kinds.
package com.aerserv.sdk;

public enum AerServEvent {
    PRELOAD_READY,
    AD_LOADED,
    AD_FAILED,
    AD_IMPRESSION,
    AD_COMPLETED,
    AD_DISMISSED
}
