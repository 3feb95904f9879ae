/*
 * Shows the saved servers as a list and opens the other screens from it. onCreateView creates a
 * fresh AppService and inflates the layout into the view field, then calls setupServersList, which
 * reads both, so that order must hold. Tapping a server opens DetailsFragment with that server in
 * its arguments, and the add button opens FormFragment with empty arguments. Both swaps replace
 * whatever fragment sits in the container.
 */
package com.fennovel.servermonitorcore.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.servermonitorcore.adapter.ServerItemAdapter;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;
import com.software.shell.fab.ActionButton;

import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Root view from onCreateView; setupServersList finds its children here, so it stays null
     * until onCreateView has run.
     */
    protected View view;
    protected AppService appService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupActionBar(null);
        FlurryAgent.logEvent("Servers list view");

        // A new service is made each time the view is created, before setupServersList needs it.
        appService = new AppService();
        view = inflater.inflate(R.layout.fragment_base, container, false);
        setupServersList();

        return view;
    }

    public void setupServersList() {
        TextView serversEmptyText = (TextView) view.findViewById(R.id.serversEmptyText);
        ListView serversListView = (ListView) view.findViewById(R.id.serversListView);
        ActionButton addServerButton = (ActionButton) view.findViewById(R.id.addServerButton);

        if (addServerButton != null) {
            addServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupFormFragment();
                }
            });
        }

        // Final so the click listener can read it; list positions match indexes here because the
        // adapter is built from this same list.
        final List<ServerModel> serversList = appService.getServersList(getActivity());
        if (serversListView != null && serversList != null) {
            serversListView.setAdapter(new ServerItemAdapter(getActivity(), serversList));
            // setEmptyView makes the ListView show serversEmptyText by itself when the adapter has
            // no rows, so an empty list needs no separate branch.
            serversListView.setEmptyView(serversEmptyText);
            serversListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ServerModel serverModel = serversList.get(position);
                    if (serverModel != null) {
                        setupDetailsFragment(serverModel);
                    }
                }

            });
        } else {
            // Reached only when the list view is missing or the service returns null, not for an
            // empty list.
            serversEmptyText.setVisibility(View.VISIBLE);
        }
    }

    protected void setupFormFragment() {
        // Empty bundle, so the form opens without a serverModel, unlike the edit path in
        // DetailsFragment, which passes one.
        Bundle bundle = new Bundle();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_bottom);
        Fragment fragment = new FormFragment();
        fragment.setArguments(bundle);
        // replace removes the current fragment in R.id.container, and no back stack entry is
        // added.
        fragmentTransaction.replace(R.id.container, fragment, "FormFragment");
        fragmentTransaction.commit();
    }

    protected void setupDetailsFragment(ServerModel serverModel) {
        Bundle bundle = new Bundle();
        // DetailsFragment reads the server back under this same key.
        bundle.putParcelable("serverModel", serverModel);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left);
        Fragment fragment = new DetailsFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.container, fragment, "DetailsFragment");
        fragmentTransaction.commit();
    }

}
