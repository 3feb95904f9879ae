/*
 * Covers the SSH key screen: the key list, importing keys from files or from pasted text, form
 * rules, the key dialog's copy and delete actions, and logging in to a server with a stored key.
 * PEM test keys come from the /keys test resources. putKeyFile copies one into the UsmKeys folder
 * of external storage, where the import form's file spinner finds it. storeKey writes straight to
 * the keys table so a test can start with keys present, and keys() reads them back through
 * AppService in stored order.
 */
package com.fennovel.servermonitorlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.fragment.KeysFragment;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.service.AppService;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.trilead.ssh2.crypto.PEMDecoder;
import com.trilead.ssh2.signature.RSAPrivateKey;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeysTest extends ServerTestCase {

    /**
     * Reads the whole resource as one string: the \A delimiter matches only at the start of input,
     * so next() returns everything. A missing resource gives a null stream, and the Scanner
     * constructor throws on it.
     */
    private static String pem(String name) {
        InputStream stream = KeysTest.class.getResourceAsStream("/keys/" + name);
        return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
    }

    private static void putKeyFile(String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "UsmKeys");
        // The result of mkdirs is ignored; it is false when the folder already exists, as it does
        // when a second file is written.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), pem(name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the row id the keys table gave the new key, which a server can then point to as its
     * key id.
     */
    private long storeKey(String name, String type, String privateKey, int countServers) {
        KeyModel key = new KeyModel();
        key.setName(name);
        key.setType(type);
        key.setPrivateKey(privateKey);
        key.setCountServers(countServers);
        return new DatabaseKeysHandler(context).addKey(key);
    }

    /**
     * The keys menu item belongs to the started activity, so the app is started first.
     */
    private void openKeys() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.menuKeys);
        idle();
    }

    /**
     * Chooses the spinner's entry; its listener hears of it as the spinner is laid out
     */
    private void choose(int spinnerId, String entry) {
        // Entries are matched with equals against the adapter's items, so this expects a spinner
        // of strings. A missing entry fails the test instead of leaving the old selection.
        Spinner spinner = view(spinnerId);
        for (int position = 0; position < spinner.getCount(); position++) {
            if (entry.equals(spinner.getItemAtPosition(position))) {
                // Without idle, the form would still hold the earlier choice when the next step
                // runs.
                spinner.setSelection(position);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private void pasteKey(String text) {
        // The paste button opens an alert dialog whose only view is the text field; confirming it
        // hands the text to the import form.
        click(R.id.addPrivateKeyButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<KeyModel> keys() {
        return new AppService().getKeysList(context);
    }

    @Test
    public void listShowsStoredKeysOrEmptyText() {
        openKeys();
        assertEquals(View.VISIBLE, view(R.id.keysEmptyText).getVisibility());

        storeKey("deploy", "RSA", "key", 2);
        // Opening the keys menu again rebuilds the list from the database, which picks up the key
        // stored after the first open.
        shadowOf(activity).clickMenuItem(R.id.menuKeys);
        idle();
        ListView list = view(R.id.keysListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("deploy", text(row, R.id.keyItemName));
        assertEquals("RSA key, servers: 2", text(row, R.id.keyItemDetails));
        // The creation time depends on the clock, so only its shape is matched: day.month.year,
        // then hours:minutes:seconds.
        assertTrue(text(row, R.id.keyItemCreated).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, view(R.id.keysEmptyText).getVisibility());
    }

    @Test
    public void importsFilesFromUsmKeysWithTypeAndPassphrase() throws IOException {
        putKeyFile("id_rsa.pem");
        putKeyFile("id_rsa_secret.pem");
        openKeys();

        click(R.id.importKeyButton);
        choose(R.id.privateKeyFileSpinner, "id_rsa.pem");
        click(R.id.addKeyButton);
        // After a successful add the app returns to the key list.
        assertTrue(screen() instanceof KeysFragment);
        KeyModel key = keys().get(0);
        assertEquals("id_rsa.pem", key.getName());
        assertEquals("RSA", key.getType());
        // The whole file text is stored unchanged as the private key.
        assertEquals(pem("id_rsa.pem"), key.getPrivateKey());

        click(R.id.importKeyButton);
        choose(R.id.privateKeyFileSpinner, "id_rsa_secret.pem");
        // The second file is imported with a passphrase, which is stored with the key.
        type(R.id.formKeyPassword, "secret-phrase");
        click(R.id.addKeyButton);
        key = keys().get(1);
        assertEquals("RSA", key.getType());
        assertEquals("secret-phrase", key.getPassphrase());
    }

    @Test
    public void importsPastedKey() {
        openKeys();
        click(R.id.importKeyButton);
        type(R.id.formKeyName, "backup");
        // The DSA type is read from the pasted text, and the typed name also becomes the key's
        // file name.
        pasteKey(pem("id_dsa.pem"));
        click(R.id.addKeyButton);

        KeyModel key = keys().get(0);
        assertEquals("backup", key.getName());
        assertEquals("DSA", key.getType());
        assertEquals("backup", key.getFileName());

        click(R.id.importKeyButton);
        // choose throws unless the pasted key now appears in the file spinner under its name, so
        // this line is itself the assertion.
        choose(R.id.privateKeyFileSpinner, "backup");
    }

    @Test
    public void formRulesStoreNothing() {
        openKeys();
        click(R.id.importKeyButton);
        type(R.id.formKeyName, "broken");
        // Text that is not PEM puts a message mentioning PEM into the file spinner's label and
        // stores nothing.
        pasteKey("not a key");
        click(R.id.addKeyButton);
        String label = ((TextView) view(R.id.privateKeyFileSpinnerLabel)).getText().toString();
        assertTrue(label, label.contains("PEM"));

        // Clearing the name then trips the empty-name rule, which shows as a MaterialEditText
        // error.
        type(R.id.formKeyName, "");
        click(R.id.addKeyButton);
        assertEquals("Name must not be empty", ((MaterialEditText) view(R.id.formKeyName)).getError().toString());
        assertEquals(0, keys().size());
    }

    @Test
    public void keyDialogShowsCopiesAndDeletes() {
        long keyId = storeKey("deploy", "RSA", pem("id_rsa.pem"), 1);
        // A server that uses the key, so deleting the key has a server to disable.
        ServerModel server = new ServerModel("web", "127.0.0.1", ssh.getPort(), ScriptedSshServer.USER, null);
        server.setKeyId(keyId);
        new DatabaseServersHandler(context).addServer(server);
        openKeys();

        ListView list = view(R.id.keysListView);
        // A null view is enough to fire the item listener, which opens the key dialog.
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertEquals("deploy", text(content, R.id.keyItemName));
        assertEquals("RSA", text(content, R.id.keyItemType));
        assertEquals("1", text(content, R.id.keyItemCountServers));

        content.findViewById(R.id.copyKeyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pem("id_rsa.pem"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting a key in use keeps its servers but sets them inactive and resets their key id
        // to 0.
        content.findViewById(R.id.deleteKeyButton).performClick();
        idle();
        assertEquals(0, keys().size());
        assertTrue(screen() instanceof KeysFragment);
        ServerModel disabled = servers().get(0);
        assertEquals(ServerModel.STATUS_INACTIVE, disabled.getStatus());
        assertEquals(0, disabled.getKeyId());
    }

    @Test
    public void serverWithKeyLogsInWithIt() throws IOException {
        String privateKey = pem("id_rsa.pem");
        long keyId = storeKey("deploy", "RSA", privateKey, 0);
        // The SSH server compares only the modulus, so decoding the PEM without a passphrase and
        // taking N authorizes exactly this key.
        ssh.authorize(((RSAPrivateKey) PEMDecoder.decode(privateKey.toCharArray(), null)).getN());
        startApp();

        click(R.id.addServerButton);
        type(R.id.formServerName, "web");
        type(R.id.formServerAddress, "127.0.0.1");
        type(R.id.formServerPort, String.valueOf(ssh.getPort()));
        type(R.id.formServerUser, ScriptedSshServer.USER);
        choose(R.id.formServerKeySpinner, "deploy");
        click(R.id.addServerButton);

        ServerModel server = servers().get(0);
        assertEquals(keyId, server.getKeyId());
        // Choosing a key leaves the password null. The OS value Debian 12 shows that the first
        // check logged in with the key and ran the scripted lsb_release.
        assertNull(server.getPassword());
        assertEquals("Debian 12", server.getOs());
        // Saving the server raises the key's server count from 0 to 1.
        assertEquals(1, new DatabaseKeysHandler(context).getKey(keyId).getCountServers());
    }
}
