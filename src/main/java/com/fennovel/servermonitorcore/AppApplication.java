package com.fennovel.servermonitorcore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Application of the app: knows whether the app's activity is visible, and which one it is
 */
public class AppApplication extends Application {

    private static boolean activityVisible;

    private Activity currentActivity;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void activityResumed(Activity activity) {
        activityVisible = true;
        ((AppApplication) activity.getApplication()).currentActivity = activity;
    }

    public static void activityPaused(Activity activity) {
        activityVisible = false;
        ((AppApplication) activity.getApplication()).currentActivity = null;
    }

    /**
     * Hides the soft keyboard when the user drags on the view
     */
    public static void hideSoftKeyboardOnDrag(final Activity activity, View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View focused = activity.getCurrentFocus();
                if (event.getAction() == MotionEvent.ACTION_MOVE && focused != null) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
                return false;
            }
        });
    }
}
