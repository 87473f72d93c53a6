// Stands in for a public certificate authority: one self-signed loopback certificate for every stand-in server.
package org.zenrilix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Makes, at the first start, one key pair with the JDK's keytool for localhost, 127.0.0.1 and every name in the
 * hosts file that {@code -Djdk.net.hosts.file} names, and writes its certificate to the trust store that
 * {@code -Djavax.net.ssl.trustStore} names, so that the JVM running the app trusts the stand-in servers.
 */
public final class LoopbackTls {
    private static final String PASSWORD = "standin";
    private static SSLContext context;

    private LoopbackTls() {
    }

    /** TLS context for a stand-in HTTPS server; makes the key and trust stores when missing or older than the hosts file. */
    public static synchronized SSLContext serverContext() throws IOException, GeneralSecurityException {
        if (context != null) {
            return context;
        }
        Path trust = Paths.get(setting("javax.net.ssl.trustStore")).toAbsolutePath();
        Path key = trust.resolveSibling("loopback-key.p12");
        Path hosts = Paths.get(setting("jdk.net.hosts.file"));
        if (!Files.exists(trust) || !Files.exists(key)
                || Files.getLastModifiedTime(key).compareTo(Files.getLastModifiedTime(hosts)) < 0) {
            make(key, trust, names(hosts));
        }
        KeyStore keys = load(key);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext created = SSLContext.getInstance("TLS");
        created.init(factory.getKeyManagers(), null, null);
        return context = created;
    }

    /** Host names of the hosts file (every name after an address; '#' starts a comment). */
    static Set<String> names(Path hosts) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        names.add("localhost");
        for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i].toLowerCase());
            }
        }
        return names;
    }

    private static void make(Path key, Path trust, Set<String> names) throws IOException, GeneralSecurityException {
        Files.createDirectories(trust.getParent());
        Files.deleteIfExists(key);
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String name : names) {
            san.append(",dns:").append(name);
        }
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=loopback stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", key.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", load(key).getCertificate("standin"));
        try (OutputStream out = Files.newOutputStream(trust)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static String setting(String name) throws IOException {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            throw new IOException("system property " + name + " is not set");
        }
        return value;
    }
}
