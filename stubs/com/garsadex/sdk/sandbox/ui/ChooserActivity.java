// Stand-in for the SDK's sandbox chooser: lists the apps the share policy allows for the intent it is started with.
package com.garsadex.sdk.sandbox.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChooserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (target == null) {
            finish();
            return;
        }
        CharSequence title = getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE);
        setTitle(title != null ? title : "选择应用");
        com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_i policy =
                com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_f.Garsadex_c().Garsadex_d();
        PackageManager pm = getPackageManager();
        final List<ResolveInfo> apps = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (policy.Garsadex_a(info.activityInfo.packageName, policy.Garsadex_k(target))) {
                apps.add(info);
                labels.add(String.valueOf(info.loadLabel(pm)));
            }
        }
        if (apps.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("没有允许分享的应用");
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ResolveInfo chosen = apps.get(position);
            Intent launch = new Intent(target);
            launch.setComponent(new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name));
            startActivity(launch);
            finish();
        });
        setContentView(list);
    }
}
