// Stand-in for the loading of the SDK's native core: loads the stand-in native library the build makes from stubs/native.
package com.garsadex.sdk.Internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class GarsadexNative {

    private static final String LIBRARY = "/native/libgarsadex_standin.so";
    private static boolean loaded;

    private GarsadexNative() {
    }

    /**
     * A JVM binds one library file to one class loader, so each loader that runs the SDK loads its own copy.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try (InputStream in = GarsadexNative.class.getResourceAsStream(LIBRARY)) {
            if (in == null) {
                throw new UnsatisfiedLinkError("missing " + LIBRARY + " (built by mvn from stubs/native)");
            }
            File copy = File.createTempFile("garsadex_standin", ".so");
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
            loaded = true;
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("cannot copy " + LIBRARY + ": " + e);
        }
    }
}
