/*
 * Base for the popups, holding the activity, the Android dialog once built, and an AppService the
 * constructor creates before any subclass constructor body runs.
 */
package com.fennovel.servermonitorcore.dialog;

import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorlite.BaseActivity;

public class Dialog {

    protected AppService appService = null;
    protected android.app.Dialog popupDialog;
    protected BaseActivity activityContext;

    public Dialog() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        appService = new AppService();
    }

}
