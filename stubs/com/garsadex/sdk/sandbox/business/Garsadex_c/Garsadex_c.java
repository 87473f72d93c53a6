// Stand-in for the SDK's storage business: while file isolation is on, apps see only the primary storage volume.
package com.garsadex.sdk.sandbox.business.Garsadex_c;

import android.os.storage.StorageVolume;

import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Garsadex_c extends com.garsadex.sdk.sandbox.common.Garsadex_a {

    private final com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_g.Garsadex_a mStorageHook;

    public Garsadex_c(com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_g.Garsadex_a storageHook) {
        mStorageHook = storageHook;
    }

    @Override
    public void Garsadex_a() {
        if (mStorageHook == null) {
            return;
        }
        final Config fileConfig = ConfigManager.getConfig("file_operation");
        mStorageHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
            @Override
            public String Garsadex_a() {
                return "getVolumeList";
            }

            @Override
            public boolean Garsadex_b() {
                return fileConfig.isMethodEnable(Garsadex_a());
            }

            @Override
            public Object Garsadex_b(Object receiver, Method method, Object... args) {
                Object volumes = super.Garsadex_b(receiver, method, args);
                if (!(volumes instanceof StorageVolume[])) {
                    return volumes;
                }
                List<StorageVolume> primary = new ArrayList<>();
                for (StorageVolume volume : (StorageVolume[]) volumes) {
                    if (volume.isPrimary()) {
                        primary.add(volume);
                    }
                }
                return primary.toArray(new StorageVolume[0]);
            }
        });
    }
}
