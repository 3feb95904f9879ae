/*
 * Builds and shows a popup listing one server's stats, which are fetched through appService when
 * the dialog is constructed. The constructor logs an analytics event, stores the activity and
 * server, then calls setupDialogView. That method inflates the layout and either fills the list or
 * shows the empty text. It also makes taps toggle each row's message, then creates and shows an
 * android.app.Dialog held in popupDialog. The close button dismisses that same popupDialog, which
 * is assigned and shown as the last steps.
 */
package com.fennovel.servermonitorcore.dialog;

import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.servermonitorcore.adapter.StatItemAdapter;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class StatsDialog extends Dialog {
    /**
     * Server whose stats are loaded; it must be set before setupDialogView runs, which the
     * constructor ensures.
     */
    protected ServerModel serverModel;

    public StatsDialog(BaseActivity context, ServerModel serverModel) {
        FlurryAgent.logEvent("Stats dialog view");

        this.activityContext = context;
        this.serverModel = serverModel;
        // Called last so activityContext and serverModel are already set when the stats query and
        // the inflation use them.
        setupDialogView();
    }

    protected void setupDialogView() {
        // Final so the item click listener can read it; the listener and the adapter share this
        // list, so a row position is also its index here.
        final List<StatModel> statsList = appService.getServerStatsList(activityContext, serverModel);

        View view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_app_stats, null);
        CardView closeButton = (CardView) view.findViewById(R.id.closeButton);

        ListView statsListView = (ListView) view.findViewById(R.id.statsListView);
        TextView statsEmptyText = (TextView) view.findViewById(R.id.statsEmptyText);

        if (statsListView != null) {
            // A null list and an empty list both take the empty-text branch, so the list view is
            // shown only with at least one stat.
            if (statsList != null &&  ! statsList.isEmpty()) {
                statsEmptyText.setVisibility(View.GONE);
                statsListView.setVisibility(View.VISIBLE);
                statsListView.setAdapter(new StatItemAdapter(activityContext, statsList));

                statsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position is used directly as an index into statsList.
                        StatModel statModel = statsList.get(position);
                        // Taps on rows whose stat has no message are ignored, so only rows with
                        // text can expand.
                        if (statModel != null && statModel.getMessage() != null && ! statModel.getMessage().isEmpty()) {
                            TextView statItemMessage = (TextView) view.findViewById(R.id.statItemMessage);
                            if (statItemMessage != null) {
                                // Each tap flips the message between shown and hidden; this state
                                // is kept on the tapped row view, and the model is not changed.
                                if (statItemMessage.getVisibility() == View.VISIBLE) {
                                    statItemMessage.setVisibility(View.GONE);
                                } else {
                                    statItemMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                });
            } else {
                statsEmptyText.setVisibility(View.VISIBLE);
                statsListView.setVisibility(View.GONE);
            }
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isShowing check turns a tap that arrives after dismissal into a no-op.
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }
                }
            });
        }

        popupDialog = new android.app.Dialog(activityContext);
        popupDialog.getWindow().getCurrentFocus();
        // Android rejects window feature requests once content is set, so this must stay before
        // setContentView.
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(view);
        // The back key can close the dialog as well as the close button.
        popupDialog.setCancelable(true);
        popupDialog.setOwnerActivity(activityContext);
        popupDialog.show();
    }

}
