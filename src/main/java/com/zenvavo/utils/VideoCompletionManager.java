/*
 * Schedules a one-shot callback after a delay. start arms a fresh Timer and replaces any earlier
 * one, and destroy cancels it. The listener runs on the Timer's own background thread, not the UI
 * thread.
 */
package com.zenvavo.utils;

import java.util.Timer;
import java.util.TimerTask;

public class VideoCompletionManager{

    private ComplationListsner mListener;
    private Timer              mTimer;
    private TimerTask          mTimerTask;
    private int                mDuration;
    
    /**
     * Calling start again cancels the pending callback first, so only the latest duration fires.
     */
    public void start(int _duration, ComplationListsner _listener) {
        mDuration = _duration;
        mListener = _listener;
        if (mTimer == null) {
            startTask();
        } else {
            destroy();
            startTask();
        }
    }
    
    private void startTask() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplation();
                }
            }
        };
        mTimer = new Timer();
        // The delay is in milliseconds, and a negative value makes schedule throw
        // IllegalArgumentException.
        mTimer.schedule(mTimerTask, mDuration);
    }
    
    /**
     * Can be called before any start: the null fields make the calls throw, and the catches absorb
     * that.
     */
    public void destroy() {
        try {
            mTimerTask.cancel();            
        } catch (Exception e) {
        }
        mTimerTask = null;
        try {
            mTimer.purge();
            mTimer.cancel();
        } catch (Exception e) {            
        }
        mTimer = null;
    }
    
    public interface ComplationListsner {
        public void onComplation();
    }

}
