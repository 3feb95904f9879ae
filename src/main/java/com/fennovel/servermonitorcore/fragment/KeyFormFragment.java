/*
 * Shows a form for adding or editing an SSH private key record: a name, an optional passphrase,
 * and key text taken either from a file chosen in a spinner or pasted into a dialog. setupForm
 * wires the views, and all listeners share one KeyModel, so the spinner, the paste dialog and the
 * save button all change the same object. On save the key text is decoded with PEMDecoder to tell
 * DSA from RSA. saveFormAction then writes the key to a file and inserts or updates its database
 * row, depending on whether the model has a positive ID. Finally the list fragment replaces this
 * one.
 */
package com.fennovel.servermonitorcore.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.fennovel.servermonitorlite.R;
import com.flurry.android.FlurryAgent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;
import com.software.shell.fab.ActionButton;
import com.trilead.ssh2.crypto.PEMDecoder;
import com.trilead.ssh2.signature.DSAPrivateKey;
import com.trilead.ssh2.signature.RSAPrivateKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KeyFormFragment extends Fragment {

    /**
     * Created in setupForm and closed after every add or update in saveFormAction.
     */
    protected DatabaseKeysHandler databaseKeysHandler;

    protected AppService appService;

    protected View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String actionbarSubtitle = getResources().getString(R.string.subtitle_key_import);
        setupActionBar(actionbarSubtitle);

        FlurryAgent.logEvent("Keys modification");

        // A new AppService per view creation; setupForm uses it to list key files and read their
        // content, and saveFormAction uses it to write the key file.
        appService = new AppService();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_key_form, container, false);

        // A FileNotFoundException from setupForm is only logged, and the inflated view is returned
        // anyway.
        try {
            setupForm();
        } catch (FileNotFoundException e) {
            Log.e("KeyFormFragment", "onCreateView:FileNotFoundException exception " + e.toString());
        }

        return view;
    }

    public void setupForm() throws FileNotFoundException {

        ActionButton addKeyButton = (ActionButton) view.findViewById(R.id.addKeyButton);

        final MaterialEditText formKeyName = (MaterialEditText) view.findViewById(R.id.formKeyName);
        // The ".+" pattern makes validate() fail on an empty name, and the add button checks it
        // before anything is saved.
        formKeyName.addValidator(new RegexpValidator(
                getActivity().getResources().getString(R.string.validation_form_name_not_empty), ".+"));

        final MaterialEditText formKeyPassword = (MaterialEditText) view.findViewById(R.id.formKeyPassword);

        final Spinner privateKeyFileSpinner = (Spinner) view.findViewById(R.id.privateKeyFileSpinner);

        final ToggleButton addPrivateKeyButton = (ToggleButton) view.findViewById(R.id.addPrivateKeyButton);

        final TextView privateKeyFileSpinnerLabel = (TextView) view.findViewById(R.id.privateKeyFileSpinnerLabel);

        databaseKeysHandler = new DatabaseKeysHandler(getActivity());

        KeyModel keyModel = null;

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            keyModel = bundle.getParcelable("keyModel");

            // A model in the arguments means edit mode; an empty Bundle without "keyModel" falls
            // through to add mode below.
            if (keyModel != null) {
                //edit mode
                try {
                    // A model with ID <= 0 is not editable, so a toast is shown and the key list
                    // replaces this form; otherwise only the name field is prefilled, while the
                    // key text stays in the model.
                    if (keyModel.getID() <= 0) {
                        String message = getResources().getString(R.string.empty_form_message);
                        setupKeysFragment(message);
                    } else {
                        formKeyName.setText(keyModel.getName());
                    }

                } catch (Exception e) {
                    Log.e("KeyFormFragment", "setupForm:databaseKeysHandler exception " + e.toString());
                }
            }
        }

        if (keyModel == null) {
            //add mode
            keyModel = new KeyModel();
        }

        // A final copy is needed so the anonymous listeners below can capture the model and modify
        // it in place.
        final KeyModel finalKeyModel = keyModel;

        List<File> keyFiles = appService.getAllKeyFiles();

        if (privateKeyFileSpinner != null) {
            final ArrayList<String> keyFileOptions = new ArrayList<String>();

            // When files exist, index 0 is a placeholder, so file names start at index 1; for
            // example, files a.pem and b.pem give [placeholder, a.pem, b.pem]. With no files the
            // list holds only the empty-state label.
            if (keyFiles != null && keyFiles.size() > 0) {
                keyFileOptions.add(getResources().getString(R.string.import_key_file_spinner_default));
                for (File kf : keyFiles) {
                    keyFileOptions.add(kf.getName());
                }

                // Looks for the option whose label equals the file name stored in the model, so an
                // edited key can show its source file.
                if (keyModel.getFileName() != null) {
                    for (int x = 0; x < keyFileOptions.size(); x++) {
                        String label = keyFileOptions.get(x);

                        if (label.equals(keyModel.getFileName())) {
                            privateKeyFileSpinner.setSelection(x);
                        }
                    }
                }
            } else {
                keyFileOptions.add(getResources().getString(R.string.import_key_file_spinner_empty));
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, keyFileOptions);

            privateKeyFileSpinner.setAdapter(arrayAdapter);
            privateKeyFileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder and is ignored, so picking it does not clear a
                    // key chosen earlier.
                    if (position > 0 && position < keyFileOptions.size()) {
                        //skip "please select option"

                        String key = keyFileOptions.get(position);
                        if (key != null && !key.isEmpty() && finalKeyModel.getFileName() == null
                                || !finalKeyModel.getFileName().equals(key)) {
                            // Picking a file makes it the key source: the file name is stored and
                            // non-empty content replaces the key text. The file name also fills a
                            // blank name field, and the toggle is unchecked because the key no
                            // longer comes from pasted text.
                            finalKeyModel.setFileName(key);

                            //read key content from file
                            String keyContent = appService.readKeyFromFileByName(key);
                            if (keyContent != null && !keyContent.isEmpty()) {
                                finalKeyModel.setPrivateKey(keyContent);
                            }

                            if (formKeyName.getText() == null || formKeyName.getText().length() == 0) {
                                formKeyName.setText(key);
                            }

                            addPrivateKeyButton.setChecked(false);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        if (addPrivateKeyButton != null) {
            addPrivateKeyButton.setText(getResources().getString(R.string.form_key_private_button_on));
            addPrivateKeyButton.setTextOn(getResources().getString(R.string.form_key_private_button_on));
            addPrivateKeyButton.setTextOff(getResources().getString(R.string.form_key_private_button_off));

            // A ToggleButton flips its checked state before onClick runs, so the dialog's OK and
            // Cancel handlers set the final state themselves.
            addPrivateKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPrivateKeyButton.setTextOn(getResources().getString(R.string.form_key_private_button_on));

                    showPrivateKeyField(finalKeyModel, addPrivateKeyButton, privateKeyFileSpinner);
                }
            });
        }

        if (addKeyButton != null) {
            addKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each later failure writes its message into the spinner label in red and
                    // returns without saving.
                    if (formKeyName.validate()) {
                        String name = formKeyName.getText().toString();
                        String pass = formKeyPassword.getText().toString();

                        finalKeyModel.setName(name);
                        if (finalKeyModel.getPrivateKey() == null || finalKeyModel.getPrivateKey().isEmpty()) {
                            String msg = getResources().getString(R.string.validation_form_key_private_key_not_empty);

                            privateKeyFileSpinnerLabel.setText(msg);
                            privateKeyFileSpinnerLabel.setTextColor(Color.RED);

                            return;
                        }

                        char[] pk = finalKeyModel.getPrivateKey().toCharArray();

                        // A blank passphrase is decoded as "" and is not stored on the model, so
                        // any passphrase the model already has is kept.
                        if (pass == null || pass.isEmpty()) {
                            pass = "";
                        } else {
                            finalKeyModel.setPassphrase(pass);
                        }

                        Object privateKey;
                        try {
                            // The decoded object decides the type; any other result is reported as
                            // an unknown key. An IOException, for example from bad key text or a
                            // wrong passphrase, shows its message in the label.
                            privateKey = PEMDecoder.decode(pk, pass);
                            if (privateKey instanceof DSAPrivateKey) {
                                finalKeyModel.setType("DSA");
                            } else if (privateKey instanceof RSAPrivateKey) {
                                finalKeyModel.setType("RSA");
                            } else {
                                String msg = getResources().getString(R.string.validation_form_key_private_key_unknown);
                                privateKeyFileSpinnerLabel.setText(msg);
                                privateKeyFileSpinnerLabel.setTextColor(Color.RED);
                                return;
                            }
                        } catch (IOException e) {
                            privateKeyFileSpinnerLabel.setText(e.getMessage());
                            privateKeyFileSpinnerLabel.setTextColor(Color.RED);
                            return;
                        }

                        saveFormAction(finalKeyModel);
                    }
                }
            });
        }
    }

    protected void showPrivateKeyField(final KeyModel keyModel, final ToggleButton addPrivateKeyButton, final Spinner privateKeyFileSpinner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Private key source");

// Set up the input
        final EditText input = new EditText(getActivity());
// Multi-line plain text input for pasting the key
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        builder.setView(input);

        input.setLines(3);
        input.setTextColor(Color.BLACK);
        input.setSingleLine(false);

        // The text box is prefilled only for key text with no file name, that is, text pasted
        // earlier; a key loaded from a file opens an empty box.
        if (keyModel.getPrivateKey() != null && keyModel.getPrivateKey().length() > 0 && (keyModel.getFileName() == null || keyModel.getFileName().length() == 0)) {
            input.setText(keyModel.getPrivateKey());
        }

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK with text makes the pasted text the key and sets the file name to "". It also
                // checks the toggle and resets the spinner to position 0, which onItemSelected
                // ignores, so the pasted key is not overwritten. OK with empty text only unchecks
                // the toggle and leaves the previous key in place.
                if (input.getText() != null && input.getText().length() > 0) {
                    keyModel.setPrivateKey(input.getText().toString());
                    keyModel.setFileName("");
                    addPrivateKeyButton.setChecked(true);

                    privateKeyFileSpinner.setSelection(0);
                } else {
                    addPrivateKeyButton.setChecked(false);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel unchecks the toggle and leaves the model unchanged.
                addPrivateKeyButton.setChecked(false);

                dialog.cancel();
            }
        });

        builder.show();
    }

    public void saveFormAction(KeyModel keyModel) {

        // The key text is written to a file named after the key. A non-empty returned name
        // replaces the model's file name, so a pasted key with file name "" gets a real one.
        String fn = appService.saveKeyToFileByName(keyModel.getName(), keyModel.getPrivateKey(), getActivity());
        if (fn != null && !fn.isEmpty()) {
            keyModel.setFileName(fn);
        }

        String message = getResources().getString(R.string.add_key_form_message);

        // An ID <= 0 means a new record: addKey runs and the returned row id is stored on the
        // model. Database exceptions are only logged, and the handler is closed in both branches,
        // so the toast and navigation still happen after a failed write.
        if (keyModel.getID() <= 0) {
            //add action
            try {
                long lastId = databaseKeysHandler.addKey(keyModel);
                keyModel.setID(lastId);

            } catch (Exception e) {
                Log.e("KeyFormFragment", "saveFormAction:databaseKeysHandler exception " + e.toString());
            } finally {
                if (databaseKeysHandler != null) {
                    databaseKeysHandler.close();
                }
            }
        } else {
            //update action
            try {
                databaseKeysHandler.updateKey(keyModel);
            } catch (Exception e) {
                Log.e("FormFragment", "saveFormAction:databaseServersHandler exception " + e.toString());
            } finally {
                if (databaseKeysHandler != null) {
                    databaseKeysHandler.close();
                }
            }

            // The default add message is replaced only on the update path.
            message = getResources().getString(R.string.edit_key_form_message);
        }

        setupKeysFragment(message);
    }

    /**
     * Used both after a save and when edit arguments are invalid; the toast is shown before the
     * transaction replaces the container content with a new KeysFragment.
     */
    protected void setupKeysFragment(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top);
        Fragment fragment = new KeysFragment();
        transaction.replace(R.id.container, fragment, "KeysFragment");
        transaction.commit();
    }
}
