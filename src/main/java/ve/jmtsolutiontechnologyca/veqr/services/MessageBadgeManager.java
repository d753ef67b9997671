/*
 * Keeps two unread counts in SharedPreferences, type 0 under "notification" and type 1 under
 * "msg", and mirrors them onto two badge TextViews held by the shared instance. increment and
 * reset write a count and then call refresh, which reads both counts and updates each badge on the
 * UI thread of the activity passed to init, so init has to come before any refresh while a view is
 * set.
 */
package ve.jmtsolutiontechnologyca.veqr.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

public class MessageBadgeManager {
    private static MessageBadgeManager instance = null;

    /**
     * Set by the screen that shows the badges; a badge left null is skipped by refresh.
     */
    public TextView notificationView;
    public TextView counterView;

    Activity activity;

    private MessageBadgeManager() {
    }

    public static MessageBadgeManager getInstance() {
        if (instance == null) {
            instance = new MessageBadgeManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each count sits in a private preferences file named like its key; commit writes at once, so
     * a getCount right after sees the new value.
     */
    private void saveCount(Context context, int count, int type) {
        String id = "";
        switch (type) {
            case 0:
                id = "notification";
                break;
            case 1:
                id = "msg";
                break;

            default:
                break;
        }
        SharedPreferences myPrefs = context.getSharedPreferences(id, 0);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt(id, count);
        editor.commit();
    }

    /**
     * Counts are read on the calling thread and views changed on the UI thread; a zero count hides
     * the badge (GONE) rather than showing "0".
     */
    public void refresh(final Context context) {
        if (notificationView != null) {
            final int count = getCount(context, 0);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (count == 0) {
                        notificationView.setVisibility(View.GONE);
                    } else {
                        notificationView.setVisibility(View.VISIBLE);
                        notificationView.setText(String.valueOf(count));
                    }
                }
            });
        }

        if (counterView != null) {
            final int countMsg = getCount(context, 1);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countMsg == 0) {
                        counterView.setVisibility(View.GONE);
                    } else {
                        counterView.setVisibility(View.VISIBLE);
                        counterView.setText(String.valueOf(countMsg));
                    }
                }
            });
        }
    }

    /**
     * An unsaved count reads as 0, so the first increment saves 1; with 3 stored it saves 4, then
     * both badges refresh.
     */
    public void increment(Context context, int type) {
        int count = getCount(context, type);

        saveCount(context, ++count, type);

        refresh(context);
    }

    public void reset(Context context, int type) {
        saveCount(context, 0, type);

        refresh(context);
    }

    /**
     * Returns 0 when no count was ever saved for the type.
     */
    public int getCount(Context context, int type) {
        String id = "";
        switch (type) {
            case 0:
                id = "notification";
                break;
            case 1:
                id = "msg";
                break;

            default:
                break;
        }

        SharedPreferences myPrefs = context.getSharedPreferences(id, 0);
        return myPrefs.getInt(id, 0);

    }
}
