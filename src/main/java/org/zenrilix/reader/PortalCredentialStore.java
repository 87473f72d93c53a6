/*
 * Keeps one campus portal account and password per profile in an AES-GCM encrypted file in
 * no-backup storage, under an Android Keystore key. save checks the inputs, encrypts a JSON record
 * with the owner hash as associated data and writes it atomically. load reverses those steps and
 * returns credentials only when the stored login-page binding and account match the caller's.
 * clear removes both the file and the key. A static lock serializes every file and key operation
 * across all instances.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.zenrilix.config.CampusSite;
import org.zenrilix.notices.SummaryInput;
import org.json.JSONObject;

final class PortalCredentialStore {
    /**
     * Static, so stores built for different profiles share one lock.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;
    private final KeyProvider keys;
    private final String alias;
    private final String owner;

    PortalCredentialStore(Context context, String profile) {
        this(context, profile, new AndroidKeys());
    }

    PortalCredentialStore(Context context, String profile, KeyProvider keys) {
        // The profile must be "campus:" followed by 64 lowercase hex digits; null or anything else
        // is rejected before any storage is touched.
        if (profile == null || !profile.matches("campus:[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid profile");
        // The file name, the key alias and the GCM associated data all come from this hash of the
        // scope id and profile joined by a NUL, so a record written for one owner does not decrypt
        // under another owner's data.
        owner = SummaryInput.hash(CampusSite.scopeId() + "\0" + profile);
        alias = "campus-reader-portal-" + owner;
        this.keys = keys;
        // Files in this directory are left out of automatic backups.
        file = new AtomicFile(new File(context.getApplicationContext().getNoBackupFilesDir(),
                "portal-" + owner + ".bin"));
    }

    boolean exists() {
        synchronized (LOCK) { return file.getBaseFile().exists(); }
    }

    void save(String account, String password, String page) throws Exception {
        synchronized (LOCK) {
            // Binding and password checks throw IllegalArgumentException before a key is created
            // or the file is touched.
            String binding = PortalLoginPolicy.binding(page);
            PortalLoginPolicy.password(password);
            if (account == null || account.isEmpty() || account.length() > 128)
                throw new IllegalArgumentException("Invalid account");
            JSONObject plain = new JSONObject()
                    .put("account", account).put("password", password).put("binding", binding);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is created on first save. The cipher picks the IV itself and getIV reads it
            // back so it can be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, keys.get(alias, true));
            cipher.updateAAD(owner.getBytes(StandardCharsets.UTF_8));
            // The envelope holds version 1, the Base64 IV and the Base64 ciphertext with the GCM
            // tag appended.
            JSONObject envelope = new JSONObject().put("version", 1)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(plain.toString()
                            .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            FileOutputStream out = null;
            try {
                // AtomicFile writes to a new file and commits it in finishWrite; failWrite
                // discards it, so a failed save leaves the previous record in place.
                out = file.startWrite();
                out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (Exception e) {
                if (out != null) file.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * Returns null when there is no file, when the stored binding differs from the page's, or when
     * the account differs; it throws on an oversized, malformed or altered file and on a missing
     * key. expectedAccount must not be null.
     */
    Credentials load(String page, String expectedAccount) throws Exception {
        synchronized (LOCK) {
            // exists takes LOCK again, which works because Java monitors are reentrant.
            if (!exists()) return null;
            String binding = PortalLoginPolicy.binding(page);
            // The 16 KiB cap is checked once on the file length and again inside the read loop, in
            // case more bytes arrive than the length reported.
            if (file.getBaseFile().length() > 16 * 1024)
                throw new IOException("Invalid credential file");
            byte[] bytes;
            try (InputStream input = file.openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > 16 * 1024)
                        throw new IOException("Invalid credential file");
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (envelope.getInt("version") != 1)
                throw new IOException("Unsupported credential version");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Passing create=false makes AndroidKeys throw instead of generating a new key that
            // could not decrypt the file. The tag length is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, keys.get(alias, false),
                    new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            // The associated data must match exactly; a different owner or altered bytes make
            // doFinal throw.
            cipher.updateAAD(owner.getBytes(StandardCharsets.UTF_8));
            JSONObject plain = new JSONObject(new String(cipher.doFinal(Base64.decode(
                    envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // A record bound to another login page is treated as absent, not as an error.
            if (!binding.equals(plain.getString("binding"))) return null;
            String account = plain.getString("account");
            // The stored password goes through the same length check as on save before it is
            // returned.
            return expectedAccount.equals(account) ? new Credentials(
                    account, PortalLoginPolicy.password(plain.getString("password")), binding) : null;
        }
    }

    void clear() throws Exception {
        synchronized (LOCK) {
            file.delete();
            keys.delete(alias);
        }
    }

    /**
     * Lets the second constructor use another key source; get with create=false is expected to
     * fail when the alias is missing.
     */
    interface KeyProvider {
        SecretKey get(String alias, boolean create) throws Exception;
        void delete(String alias) throws Exception;
    }

    static final class Credentials {
        final String account;
        final String password;
        final String binding;

        Credentials(String account, String password, String binding) {
            this.account = account;
            this.password = password;
            this.binding = binding;
        }
    }

    private static final class AndroidKeys implements KeyProvider {
        @Override
        public SecretKey get(String alias, boolean create) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded with a null parameter before any alias can be
            // queried.
            store.load(null);
            // An existing key is reused; otherwise a GCM, no-padding AES key allowed to encrypt
            // and decrypt is generated under the alias.
            if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
            if (!create) throw new IllegalStateException("Missing device key");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return generator.generateKey();
        }

        @Override
        public void delete(String alias) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(alias);
        }
    }
}
