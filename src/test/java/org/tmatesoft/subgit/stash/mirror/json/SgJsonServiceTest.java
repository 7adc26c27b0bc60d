/*
 * Tests SgJsonService reading and writing task scheduler snapshots for a mirror scope, where
 * secrets in the credentials are swapped for keys kept in the scope's storage on the way out and
 * swapped back on the way in. It also tests that SgJsonSecureWriter sends a raw JSON value both to
 * its text output and to the JSON tree it builds.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskSchedulerSnapshot;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

/**
 * Snapshots as the servlet reads and writes them: secrets travel as keys of the session's storage.
 */
public class SgJsonServiceTest {

    @Test
    public void secretsTravelAsKeys() throws Exception {
        SgJsonService json = new SgJsonService(null, new SgJsonAdapterFactoryService());
        SgMirrorScope scope = SgMirrorScope.global();
        byte[] sshKey = "-----BEGIN KEY-----\n".getBytes(StandardCharsets.UTF_8);
        // The key bytes go into the global scope's storage first, so the body can carry only the
        // returned key in sshKeyValue.
        String uploaded = json.getStorage(scope).exchangeForKey(sshKey);
        // The password is sent as plain typed text, while the SSH key is sent as the storage key.
        String body = "{\"data\":{\"repositoryPath\":\"/data/repositories/2\",\"logLevel\":\"DEBUG\",\"layoutType\":\"MANUAL\","
                + "\"branchesBindings\":[\"branches/*:refs/heads/*\"],\"credentials\":{\"type\":\"SSH\",\"userName\":\"u\","
                + "\"password\":\"typed\",\"sshKeyValue\":\"" + uploaded + "\"}}}";

        SgCredentials credentials = SgCredentials.builder().setType(SgCredentials.Type.SSH).setUserName("u")
                .setPassword("typed".toCharArray()).setSshKeyValue(sshKey).build();
        // Reading turns the key back into the stored bytes and keeps the typed password, so the
        // credentials equal ones built from the raw values.
        assertEquals(credentials, credentials(json.read(new StringReader(body), scope, SgTaskSchedulerSnapshot.class)));

        StringWriter written = new StringWriter();
        // The snapshot is read again and written straight back, so the output is what a client
        // would receive for this body.
        json.write(json.read(new StringReader(body), scope, SgTaskSchedulerSnapshot.class), scope, written);
        // The written JSON is the assertion message, so a failure shows where the typed password
        // leaked.
        assertFalse(written.toString(), written.toString().contains("typed"));
        JsonObject data = JsonParser.parseString(written.toString()).getAsJsonObject().getAsJsonObject("data");
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
        // The credentials are removed from both copies so the remaining options can be compared as
        // whole objects. The SSH key goes out under the same key it came in with, and the password
        // goes out under a new key.
        JsonObject sentCredentials = data.remove("credentials").getAsJsonObject();
        assertEquals(uploaded, sentCredentials.get("sshKeyValue").getAsString());
        String passwordKey = sentCredentials.get("password").getAsString();
        sent.remove("credentials");
        assertEquals(sent, data);
        // Reading the written text in the same scope turns both keys back into the original
        // secrets.
        assertEquals(credentials, credentials(json.read(new StringReader(written.toString()), scope, SgTaskSchedulerSnapshot.class)));

        // another session does not know the keys: they are taken as typed text
        SgCredentials elsewhere = credentials(json.read(new StringReader(written.toString()), "other", SgTaskSchedulerSnapshot.class));
        assertEquals(passwordKey, new String(elsewhere.getPassword()));
    }

    /** A raw JSON value goes into both the text and the tree. */
    @Test
    public void rawValueReachesTextAndTree() throws Exception {
        StringWriter text = new StringWriter();
        SgJsonSecureWriter writer = new SgJsonSecureWriter(text, null, new JsonTreeWriter());
        // jsonValue inserts the text without reparsing it, and the writer also adds it to its
        // tree.
        writer.beginObject().name("raw").jsonValue("[1,{\"a\":true}]");
        writer.endObject();
        assertEquals("{\"raw\":[1,{\"a\":true}]}", text.toString());
        // Comparing the tree with a parse of the written text shows that both hold the same array
        // and nested object.
        assertEquals(JsonParser.parseString(text.toString()), writer.getTree());
    }

    /**
     * Unwraps the settings data of a scheduler snapshot and returns its CREDENTIALS option; any
     * other snapshot shape fails with a ClassCastException.
     */
    private static SgCredentials credentials(Object snapshot) {
        return ((SgSettingsSnapshot) ((SgTaskSchedulerSnapshot) snapshot).getData()).get(SgMirrorOption.CREDENTIALS);
    }
}
