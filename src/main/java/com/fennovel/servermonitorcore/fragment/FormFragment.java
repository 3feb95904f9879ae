/*
 * Builds the add/edit server form and saves its result. onCreateView inflates the layout and calls
 * setupForm, which attaches regex validators, prefills fields from a "serverModel" parcelable
 * argument, and fills a key spinner from stored keys. The spinner listener and the save button
 * share one ServerModel instance, so the key picked in the spinner is the keyId that
 * saveFormAction persists. saveFormAction inserts a new server (plus default apps) or updates an
 * existing one, requests server info through AppService, then swaps the container to the base or
 * details fragment. oldKeyId keeps the server's previous key so both keys' server counts can be
 * recalculated.
 */
package com.fennovel.servermonitorcore.fragment;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fennovel.servermonitorcore.AppApplication;
import com.fennovel.servermonitorcore.database.DatabaseAppsHandler;
import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;
import com.software.shell.fab.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFragment extends Fragment {
    /**
     * Inflated root of the form; it is assigned in onCreateView before setupForm looks up every
     * field through it.
     */
    protected View view;

    protected AppService appService;

    protected DatabaseServersHandler databaseServersHandler;

    protected DatabaseKeysHandler databaseKeysHandler;

    /**
     * Key the server had before this edit; 0 means not captured yet. The spinner listener sets it
     * before it overwrites the model's keyId, and saveFormAction compares against it.
     */
    protected long oldKeyId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String subtitleForm = getResources().getString(R.string.subtitle_form);
        // setupActionBar casts the host activity to BaseActivity, so this fragment needs that
        // activity type.
        setupActionBar(subtitleForm);

        FlurryAgent.logEvent("Server modification");

        // Created per view; saveFormAction uses it to request server and app info after saving.
        appService = new AppService();

        view = inflater.inflate(R.layout.fragment_form, container, false);

        AppApplication.hideSoftKeyboardOnDrag(getActivity(), view);

        // Must run after view is assigned, because setupForm finds every widget through view.
        setupForm();

        return view;
    }

    public void setupForm() {
        ActionButton addServerButton = (ActionButton) view.findViewById(R.id.addServerButton);

        final MaterialEditText formServerName = (MaterialEditText) view.findViewById(
                R.id.formServerName);
        // The ".+" pattern requires at least one character, so an empty name fails validation.
        RegexpValidator nameValidation = new RegexpValidator(getActivity().getResources().getString(
                R.string.validation_form_name_not_empty), ".+");
        formServerName.addValidator(nameValidation);

        final MaterialEditText formServerAddress = (MaterialEditText) view.findViewById(
                R.id.formServerAddress);
        RegexpValidator addressValidation = new RegexpValidator(getActivity().getResources()
                .getString(R.string.validation_form_ip_not_empty), "[a-z0-9\\./:\\-_]+");
        formServerAddress.addValidator(addressValidation);

        final MaterialEditText formServerPort = (MaterialEditText) view.findViewById(
                R.id.formServerPort);
        // Digits only, so the port text reaching Integer.parseInt on save is normally a plain
        // number.
        RegexpValidator portValidation = new RegexpValidator(getActivity().getResources().getString(
                R.string.validation_form_numeric), "[0-9]+");
        formServerPort.addValidator(portValidation);

        final MaterialEditText formServerUser = (MaterialEditText) view.findViewById(
                R.id.formServerUser);
        RegexpValidator userValidation = new RegexpValidator(getActivity().getResources().getString(
                R.string.validation_form_text_not_empty), ".+");
        formServerUser.addValidator(userValidation);

        final MaterialEditText formServerPassword = (MaterialEditText) view.findViewById(
                R.id.formServerPassword);

        final Spinner formServerKeySpinner = (Spinner) view.findViewById(R.id.formServerKeySpinner);
        LinearLayout formServerKeySpinnerBlock = (LinearLayout) view.findViewById(
                R.id.formServerKeySpinnerBlock);

        // Stays null unless the arguments carry a model; it is replaced by a fresh ServerModel
        // below, so the listeners always get a non-null instance.
        ServerModel serverModel = null;
        databaseServersHandler = new DatabaseServersHandler(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            serverModel = bundle.getParcelable("serverModel");
            if (serverModel != null) {
                try {
                    // A passed model with an ID of zero or less has no stored row, so the form
                    // shows the empty-form message and switches to BaseFragment instead of
                    // prefilling.
                    if (serverModel.getID() <= 0) {
                        String emptyFormMessage = getResources().getString(R.string.empty_form_message);
                        setupBaseFragment(emptyFormMessage);
                    } else {
                        formServerName.setText(serverModel.getName());
                        formServerAddress.setText(serverModel.getHost());
                        formServerPort.setText(String.valueOf(serverModel.getPort()));
                        formServerUser.setText(serverModel.getUser());
                        // The stored password is never written into the field; only the hint
                        // changes to say it can be changed, and an empty field later keeps the old
                        // password.
                        if (serverModel.getPassword() != null && !serverModel.getPassword().isEmpty()) {
                            String formServerPasswordChangeString = getResources().getString(
                                    R.string.form_server_password_change);
                            formServerPassword.setHint(formServerPasswordChangeString);
                        }
                    }
                } catch (Exception e) {
                    Log.e("FormFragment", "setupForm:databaseServersHandler exception " + e.toString());
                }
            } else {
                // Arguments without a model mean a new server, so the form prefills SSH-style
                // defaults: port 22 and user root.
                formServerPort.setText(String.valueOf(22));
                formServerUser.setText("root");
            }
        }
        if (serverModel == null) {
            serverModel = new ServerModel();
        }
        // A final copy is needed so the anonymous spinner and button listeners can capture and
        // mutate the same model.
        final ServerModel finalServerModel = serverModel;

        List<KeyModel> keysList = null;
        databaseKeysHandler = new DatabaseKeysHandler(getActivity());
        try {
            // On failure keysList stays null, which hides the key spinner block below.
            keysList = databaseKeysHandler.getKeys();
        } catch (Exception e) {
            Log.e("FormFragment", "saveFormAction:databaseServersHandler exception " + e.toString());
        } finally {
            if (databaseKeysHandler != null) {
                databaseKeysHandler.close();
            }
        }
        final List<KeyModel> finalKeysList = keysList;

        if (formServerKeySpinner != null) {
            if (finalKeysList != null && finalKeysList.size() > 0) {
                ArrayList<String> keysOptions = new ArrayList<String>();

                formServerKeySpinnerBlock.setVisibility(View.VISIBLE);

                // Position 0 is the "no key" entry, so the key at list index i sits at spinner
                // position i + 1.
                keysOptions.add(
                        getResources().getString(R.string.form_server_key_spinner_default));
                for (int i = 0; i < finalKeysList.size(); i++) {
                    KeyModel keyModel = finalKeysList.get(i);
                    keysOptions.add(keyModel.getName());
                }

                ArrayAdapter<String> keyFilesAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, keysOptions);
                formServerKeySpinner.setAdapter(keyFilesAdapter);

                // Only a stored server preselects its key; for example keys with IDs [4, 7] and a
                // server keyId of 7 give setSelection(2).
                if (serverModel.getID() > 0) {
                    for (int i = 0; i < finalKeysList.size(); i++) {
                        if (finalKeysList.get(i).getID() == serverModel.getKeyId()) {
                            // position 0 is the default "no key" option
                            formServerKeySpinner.setSelection(i + 1);
                        }
                    }
                }

                formServerKeySpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView,
                                                       View selectedItemView, int position, long id) {
                                // Captures the original key once, on the first selection event
                                // where the model still holds it, before any branch below
                                // overwrites keyId.
                                if (oldKeyId == 0 && finalServerModel.getKeyId() > 0) {
                                    oldKeyId = finalServerModel.getKeyId();
                                }
                                // The bounds check keeps position - 1 inside finalKeysList;
                                // position 0 and anything out of range fall to the "no key"
                                // branch.
                                if (position > 0 && position - 1 < finalKeysList.size()) {
                                    KeyModel selectedKeyModel = finalKeysList.get(position - 1);
                                    if (selectedKeyModel != null && selectedKeyModel.getID() > 0) {
                                        String formServerPasswordChangeString = getResources()
                                                .getString(
                                                        R.string.form_server_password_key_selected);
                                        formServerPassword.setHint(formServerPasswordChangeString);
                                        // Choosing a key records its ID on the shared model; the
                                        // hint tells the user the password is no longer needed.
                                        finalServerModel.setKeyId(selectedKeyModel.getID());
                                    }
                                } else {
                                    // Choosing the default entry clears the key only if one was
                                    // set, and restores the normal password hint.
                                    if (finalServerModel.getKeyId() > 0) {
                                        String formServerPasswordChangeString = getResources()
                                                .getString(R.string.form_server_password_hint);
                                        formServerPassword.setHint(formServerPasswordChangeString);
                                        finalServerModel.setKeyId(0);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }
                        });
            } else {
                formServerKeySpinnerBlock.setVisibility(View.GONE);
            }
        }

        if (addServerButton != null) {
            addServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The && chain short-circuits, so once one field fails, later fields are not
                    // validated and show no error yet.
                    if (formServerName.validate() && formServerAddress.validate()
                            && formServerPort.validate() && formServerUser.validate()) {
                        String serverNameString = formServerName.getText().toString();
                        String serverIpString = formServerAddress.getText().toString();
                        String serverPortString = formServerPort.getText().toString();
                        // Guards parseInt against empty text by substituting "0".
                        if (serverPortString.isEmpty()) {
                            serverPortString = "0";
                        }
                        // A digit string beyond the int range, such as "99999999999", makes
                        // parseInt throw NumberFormatException here.
                        Integer serverPort = Integer.parseInt(serverPortString);
                        String serverUserString = formServerUser.getText().toString();
                        String serverPasswordString = formServerPassword.getText().toString();

                        // Saving needs some credential: it is blocked only when checkPassword()
                        // returns false, the password field is empty and no key is selected; the
                        // red helper text is shown and nothing is saved.
                        if (!finalServerModel.checkPassword() && serverPasswordString.isEmpty()
                                && finalServerModel.getKeyId() == 0) {
                            String validationFormPasswordNotEmpty = getResources().getString(
                                    R.string.validation_form_password_not_empty);
                            formServerPassword.setHelperText(validationFormPasswordNotEmpty);
                            formServerPassword.setHelperTextColor(Color.RED);
                        } else {
                            saveFormAction(serverNameString, serverIpString, serverPort,
                                    serverUserString, serverPasswordString, finalServerModel);
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the form values into serverModel, inserts or updates it, requests fresh server info,
     * navigates away, and finally recalculates key usage counts when the key changed.
     */
    public void saveFormAction(String serverNameString, String serverIpString, int serverPort,
                               String serverUserString, String serverPasswordString, ServerModel serverModel) {

        serverModel.setName(serverNameString);
        serverModel.setIp(serverIpString);
        serverModel.setPort(serverPort);
        serverModel.setUser(serverUserString);
        // A password is stored only when no key is selected and the field is non-empty; otherwise
        // the model keeps whatever password it already had.
        if (serverModel.getKeyId() == 0 && serverPasswordString != null && !serverPasswordString.isEmpty()) {
            serverModel.setPassword(serverPasswordString);
            FlurryAgent.logEvent("Save server data with password");
        }

        // An ID of zero or less means an insert; the new row ID is set on the model so default
        // apps and later screens reference the stored server.
        if (serverModel.getID() <= 0) {
            try {
                long id = databaseServersHandler.addServer(serverModel);
                serverModel.setID(id);

                HashMap<String, Integer> defaultApps = AppModel.defaultApps;
                if (defaultApps != null && !defaultApps.isEmpty()) {
                    DatabaseAppsHandler databaseAppsHandler = new DatabaseAppsHandler(getActivity());
                    for (Map.Entry<String, Integer> entry : defaultApps.entrySet()) {
                        // Each default app entry uses its key as both of the first two constructor
                        // arguments and its value as the third, linked to the new server ID.
                        AppModel appModel = new AppModel(entry.getKey(), entry.getKey(),
                                entry.getValue(), serverModel.getID());
                        try {
                            long appId = databaseAppsHandler.addApp(appModel);
                            appModel.setID(appId);
                            // Only apps still in STATUS_NEW trigger a getAppInfo request after
                            // insertion.
                            if (appModel.isStatus(AppModel.STATUS_NEW)) {
                                appService.getAppInfo(((BaseActivity) getActivity()), appModel,
                                        serverModel);
                            }
                        } catch (Exception e) {
                            Log.e("FormFragment",
                                    "saveFormAction:addApps:databaseAppsHandler exception " + e.toString());
                        } finally {
                            if (databaseAppsHandler != null) {
                                databaseAppsHandler.close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("FormFragment", "saveFormAction:databaseServersHandler exception " + e.toString());
            } finally {
                if (databaseServersHandler != null) {
                    databaseServersHandler.close();
                }
            }

            // Runs outside the try, so server info is requested and the form navigates to
            // BaseFragment even if the insert threw.
            appService.getServerInfo(((BaseActivity) getActivity()), serverModel);
            String addServerFormMessage = getResources().getString(R.string.add_server_form_message);
            setupBaseFragment(addServerFormMessage);
        } else {
            boolean isEditProcess = true;
            try {
                databaseServersHandler.updateServer(serverModel);
            } catch (Exception e) {
                Log.e("FormFragment", "saveFormAction:databaseServersHandler exception " + e.toString());
            } finally {
                if (databaseServersHandler != null) {
                    databaseServersHandler.close();
                }
            }

            appService.getServerInfo(((BaseActivity) getActivity()), serverModel);
            String updateServerFormMessage = getResources().getString(R.string.update_server_form_message);
            if (isEditProcess) {
                // An edit returns to the details screen for the same server, passing the updated
                // model.
                setupDetailsFragment(updateServerFormMessage, serverModel);
            } else {
                setupBaseFragment(updateServerFormMessage);
            }
        }

        // Key bookkeeping runs only when a key is set and differs from the original; for example,
        // moving from key 3 to key 5 recalculates key 5's count, then key 3's.
        if (serverModel.getKeyId() > 0) {
            FlurryAgent.logEvent("Save server data with key");

            if (serverModel.getKeyId() != oldKeyId) {
                try {
                    databaseKeysHandler.calculateKeyCountServers(serverModel.getKeyId());
                    if (oldKeyId > 0) {
                        databaseKeysHandler.calculateKeyCountServers(oldKeyId);
                    }
                } catch (Exception e) {
                    Log.e("!#!#!#!#!#!FormFragment", "saveFormAction:calculate key count servers exception "
                            + e.toString());
                } finally {
                    if (databaseKeysHandler != null) {
                        databaseKeysHandler.close();
                    }
                }
            }
        }
    }

    /**
     * Shows the message as a short toast, then replaces the container with a new BaseFragment
     * tagged "BaseFragment" using the slide animations.
     */
    protected void setupBaseFragment(String messageText) {
        Toast.makeText(getActivity(), messageText, Toast.LENGTH_SHORT).show();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top);
        Fragment fragment = new BaseFragment();
        fragmentTransaction.replace(R.id.container, fragment, "BaseFragment");
        fragmentTransaction.commit();
    }

    protected void setupDetailsFragment(String messageText, ServerModel serverModel) {
        Toast.makeText(getActivity(), messageText, Toast.LENGTH_SHORT).show();

        Bundle bundle = new Bundle();
        // Uses the same "serverModel" argument key that this form reads, so DetailsFragment
        // receives the saved model.
        bundle.putParcelable("serverModel", serverModel);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top);
        Fragment fragment = new DetailsFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.container, fragment, "DetailsFragment");
        fragmentTransaction.commit();
    }
}
