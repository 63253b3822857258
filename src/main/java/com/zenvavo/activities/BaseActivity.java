/*
 * Base screen that sets up shared helpers and a sound toggle for its subclasses. onCreate takes
 * the App instance and builds the preferences and share helpers. onResume then wires an optional
 * sound button whose state lives in the PREFS_SOUND_DISABLE preference and drives App's static
 * music calls. Share callbacks add points through App, with the last award time per package kept
 * in preferences.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.hotsalsainteractive.hsimarketingsharing.ShareHelper;
import com.hotsalsainteractive.hsimarketingsharing.iHSIShareListener;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.SPHelper;

public class BaseActivity extends Activity implements iHSIShareListener {
    public App mApp;
    public SPHelper mSPHelper;
    public ShareHelper mShareHelper;
    private Button mSoundButton;
    private View mSoundIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (App) this.getApplication();

        mSPHelper = new SPHelper(this);
        // The activity is both context and share listener, so shareClicked below receives the
        // share callbacks.
        mShareHelper = new ShareHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up on resume rather than in onCreate, so a subclass must have set its layout
        // first; layouts without this button skip the whole sound setup.
        this.mSoundButton = (Button) findViewById(R.id.sound_button);
        if (this.mSoundButton != null) {
            this.mSoundIcon = findViewById(R.id.sound_icon);
            // The stored flag sets both the icon and the static mSoundPaused, so each resume of a
            // screen with the button re-syncs the music with the preference.
            if (mSPHelper.getFromPrefsBoolean("PREFS_SOUND_DISABLE")) {
                this.mSoundIcon.setBackgroundResource(R.drawable.icon_sound_off);
                App.stopMusic();
                App.mSoundPaused = true;
            } else {
                this.mSoundIcon.setBackgroundResource(R.drawable.icon_sound_on);
                App.playMusic();
                App.mSoundPaused = false;
            }

            this.mSoundButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The preference, not the icon, is the source of truth: each click reads it,
                    // inverts it and saves it, then updates icon and music to match.
                    boolean oldValue = mSPHelper
                            .getFromPrefsBoolean("PREFS_SOUND_DISABLE");
                    // reverse value now
                    boolean newValue = !oldValue;

                    mSPHelper.saveToPrefsBoolean("PREFS_SOUND_DISABLE",
                            newValue);

                    if (newValue) {
                        BaseActivity.this.mSoundIcon
                                .setBackgroundResource(R.drawable.icon_sound_off);
                        App.stopMusic();
                    } else {
                        BaseActivity.this.mSoundIcon
                                .setBackgroundResource(R.drawable.icon_sound_on);
                        App.playMusic();
                    }

                }
            });
        }
    }


    protected void netErrorMsg() {
        netErrorMsg(null);
    }

    /**
     * With a null listener the button only closes the dialog; any exception while building or
     * showing it is swallowed, so then no dialog appears.
     */
    protected void netErrorMsg(DialogInterface.OnClickListener _listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.network_error_title));
            builder.setMessage(getString(R.string.network_error_text));
            builder.setPositiveButton(getString(R.string.error_cancel_btn),
                    _listener);
            builder.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void shareClicked(String packagename, long time) {
        // A default of 0 means no share is recorded yet. Example: lastShare 1000 and time 9000000
        // give 9000000 - 8640000 = 360000, which is above 1000, so one point is added and 9000000
        // is stored.
        long lastShare = mSPHelper.getFromPrefsLong(packagename, 0L);
        if (lastShare == 0L || lastShare < time - 8640000L) {
            mApp.addSharePoints(1);
            mSPHelper.saveToPrefsLong(packagename, time);
        }
    }
}
