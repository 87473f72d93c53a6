// Stand-in for the SDK's trust-terminal page base: shows the auth step and terminal data AuthRouteManager hands over.
package com.garsadex.sdk.auth.trustterminal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.authdevice.AuthDeviceInfo;

abstract class TerminalActivity extends Activity {

    protected SFAuthType authType;
    protected AuthDeviceInfo deviceInfo;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authType = (SFAuthType) getIntent().getSerializableExtra("auth_key_next_auth_type");
        deviceInfo = (AuthDeviceInfo) getIntent().getSerializableExtra("auth_key_auth_device_data");
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addLine(title(), 20);
        addLine(message(), 16);
    }

    protected abstract String title();

    protected abstract String message();

    protected void addLine(String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        content.addView(view);
    }
}
