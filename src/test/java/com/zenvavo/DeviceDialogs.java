/*
 * Robolectric shadow for Activity that sends showDialog, dismissDialog and removeDialog back to
 * Activity's own code. Each override builds a reflector over the Framework interface for the real
 * activity, and that interface's Direct methods run the unshadowed framework method.
 */
package com.zenvavo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the device runs them: Robolectric's own showDialog skips the dialog's
 * onCreate before onPrepareDialog, so views set with setView can't be found there. This hands
 * showDialog, dismissDialog and removeDialog back to the framework's code.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
    /**
     * Injected by Robolectric with the activity this shadow belongs to; every override passes it
     * to reflector.
     */
    @RealObject
    private Activity realActivity;

    @ForType(Activity.class)
    interface Framework {
        /**
         * Direct makes the call skip the shadow; calling the method on realActivity itself would
         * come back into this class and recurse.
         */
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    public boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    public void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    public void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
