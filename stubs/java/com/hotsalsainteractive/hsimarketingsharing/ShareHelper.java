// Stand-in for the Hot Salsa Interactive marketing-sharing helper: lets the user pick a text share target and reports the pick.
package com.hotsalsainteractive.hsimarketingsharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class ShareHelper {
    private static final String TAG = "ShareHelper";

    private final Activity mActivity;
    private final iHSIShareListener mListener;

    public ShareHelper(Activity activity, iHSIShareListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void share(final String subject, final String message) {
        PackageManager pm = mActivity.getPackageManager();
        final List<ResolveInfo> targets = pm.queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle("Share");
        if (targets == null || targets.isEmpty()) {
            builder.setMessage("There is nothing to share to.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        CharSequence[] labels = new CharSequence[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            labels[i] = targets.get(i).loadLabel(pm);
        }
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo target = targets.get(which);
                String packageName = target.activityInfo.packageName;
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .setClassName(packageName, target.activityInfo.name)
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, message);
                try {
                    mActivity.startActivity(send);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "share target is gone: " + packageName, e);
                    return;
                }
                if (mListener != null) {
                    mListener.shareClicked(packageName, System.currentTimeMillis());
                }
            }
        }).show();
    }
}
