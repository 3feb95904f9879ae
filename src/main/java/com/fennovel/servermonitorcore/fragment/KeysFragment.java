/*
 * Shows the stored keys in a list and opens the key form for importing a new one. onCreateView
 * inflates the layout and calls setupKeysList, which binds the keys from AppService to a
 * KeyItemAdapter. Tapping a row opens a KeyDialog for that key. The import button replaces this
 * fragment with a KeyFormFragment in add mode.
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

import com.fennovel.servermonitorcore.AppApplication;
import com.fennovel.servermonitorcore.adapter.KeyItemAdapter;
import com.fennovel.servermonitorcore.dialog.KeyDialog;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;
import com.software.shell.fab.ActionButton;

import java.util.List;

public class KeysFragment extends Fragment {

    protected AppService appService;

    protected View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String actionbarSubtitle = getResources().getString(R.string.subtitle_keys);
        setupActionBar(actionbarSubtitle);

        FlurryAgent.logEvent("Keys list view");

        // The AppService is created before setupKeysList runs, because that method needs it to
        // load the keys.
        appService = new AppService();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_keys, container, false);
        AppApplication.hideSoftKeyboardOnDrag(getActivity(), view);
        setupKeysList();

        return view;
    }

    public void setupKeysList() {
        TextView keysEmptyText = (TextView) view.findViewById(R.id.keysEmptyText);

        ListView keysListView = (ListView) view.findViewById(R.id.keysListView);

        ActionButton importKeyButton = (ActionButton) view.findViewById(R.id.importKeyButton);
        if (importKeyButton != null) {
            importKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupImportKeyFormFragment();
                }
            });
        }

        final List<KeyModel> keysList = appService.getKeysList(getActivity());
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        // If the ListView or the key list is missing, the empty text is made visible directly.
        // Otherwise setEmptyView lets the ListView show that text by itself whenever the adapter
        // has no rows.
        if (keysListView == null || keysList == null) {
            keysEmptyText.setVisibility(View.VISIBLE);
        } else {
            keysListView.setEmptyView(keysEmptyText);

            KeyItemAdapter adapter = new KeyItemAdapter(getActivity(), keysList);

            keysListView.setAdapter(adapter);
            keysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes keysList directly; this works because the adapter was
                    // built from the same list. Null entries are skipped.
                    KeyModel km = keysList.get(position);
                    if (km != null) {
                        new KeyDialog(baseActivity, km);
                    }
                }
            });
        }
    }

    protected void setupImportKeyFormFragment() {
        // The Bundle has no "keyModel" entry, so KeyFormFragment starts in add mode with a new
        // model.
        Bundle args = new Bundle();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_bottom);
        Fragment fragment = new KeyFormFragment();
        fragment.setArguments(args);
        transaction.replace(R.id.container, fragment, "KeyFormFragment");
        transaction.commit();
    }
}
