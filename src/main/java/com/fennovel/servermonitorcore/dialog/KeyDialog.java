/*
 * Shows one stored key's name, type and server count in a cancelable popup with delete, copy and
 * close buttons. The constructor stores the activity and key, then setupDialogView inflates the
 * layout, fills the text views, attaches listeners and lastly builds and shows the Android dialog
 * held in the inherited popupDialog. Delete removes the key through a short-lived
 * DatabaseKeysHandler and then asks the activity to set up its keys fragment again; copy places
 * the key's private key text on the system clipboard.
 */
package com.fennovel.servermonitorcore.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;

public class KeyDialog extends Dialog {

    protected KeyModel keyModel;

    public KeyDialog(BaseActivity context, KeyModel key) {
        FlurryAgent.logEvent("Key dialog view");

        // activityContext must be set before setupDialogView inflates the layout and reads
        // resources with it.
        activityContext = context;
        keyModel = key;
        setupDialogView();
    }

    protected void setupDialogView() {
        View view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_key, null);

        CardView closeDialogButton = (CardView) view.findViewById(R.id.closeDialogButton);
        CardView deleteKeyButton = (CardView) view.findViewById(R.id.deleteKeyButton);
        CardView copyKeyButton = (CardView) view.findViewById(R.id.copyKeyButton);

        TextView keyItemName = (TextView) view.findViewById(R.id.keyItemName);
        TextView keyItemType = (TextView) view.findViewById(R.id.keyItemType);
        TextView keyItemCountServers = (TextView) view.findViewById(R.id.keyItemCountServers);

        // Each field falls back to the empty-item placeholder: a null or empty name or type, or a
        // server count of 0 or less; e.g. a count of 3 shows "3" while 0 shows the placeholder.
        String nameString = keyModel.getName();
        if (nameString != null && !nameString.isEmpty()) {
            keyItemName.setText(nameString);
        } else {
            keyItemName.setText(R.string.details_item_empty);
        }

        String typeString = keyModel.getType();
        if (typeString != null && !typeString.isEmpty()) {
            keyItemType.setText(typeString);
        } else {
            keyItemType.setText(R.string.details_item_empty);
        }

        int countServers = keyModel.getCountServers();
        if (countServers > 0) {
            keyItemCountServers.setText(String.valueOf(countServers));
        } else {
            keyItemCountServers.setText(R.string.details_item_empty);
        }

        // Final copy so the anonymous listeners can capture the key.
        final KeyModel finalKeyModel = keyModel;

        if (deleteKeyButton != null) {
            deleteKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler is closed in finally and any exception only logged, so the
                    // toast, dismissal and keys-fragment setup run whether or not deleteKey threw.
                    DatabaseKeysHandler databaseKeyHandler = new DatabaseKeysHandler(activityContext);
                    try {
                        databaseKeyHandler.deleteKey(finalKeyModel);
                    } catch (Exception uae) {
                        Log.e("KeyDialog", "deleteAppAction:databaseKeyHandler exception " + uae.toString());
                    } finally {
                        if (databaseKeyHandler != null) databaseKeyHandler.close();
                    }

                    String notificationKeyDeleted = activityContext.getResources().getString(R.string.notification_key_deleted);
                    Toast.makeText(activityContext, notificationKeyDeleted, Toast.LENGTH_SHORT).show();
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }

                    activityContext.setupKeysFragment(true);
                }
            });
        }

        if (closeDialogButton != null) {
            closeDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only dismisses the popup; nothing is saved or refreshed.
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }
                }
            });
        }

        if (copyKeyButton != null) {
            copyKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies getPrivateKey as plain text under the label "PrivateKey" and confirms
                    // with a toast; the popup stays open.
                    ClipboardManager clipboard = (ClipboardManager) activityContext.getSystemService(activityContext.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("PrivateKey", finalKeyModel.getPrivateKey());
                    clipboard.setPrimaryClip(clip);

                    String notificationKeyCopied = activityContext.getResources().getString(R.string.notification_key_copied);
                    Toast.makeText(activityContext, notificationKeyCopied, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Built only after every listener is attached, so the handlers that dismiss it find it
        // set.
        popupDialog = new android.app.Dialog(activityContext);
        popupDialog.getWindow().getCurrentFocus();
        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(view);
        popupDialog.setCancelable(true);
        popupDialog.setOwnerActivity(activityContext);
        popupDialog.show();
    }

}
