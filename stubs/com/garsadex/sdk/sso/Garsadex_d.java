// Stand-in for the SDK's native-view performer: types values, sets checks and selections, presses buttons.
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

public class Garsadex_d implements Garsadex_c {

    @Override
    public boolean Garsadex_a(Activity activity, Garsadex_f control, View view) {
        if (view == null || !view.isEnabled()) {
            return false;
        }
        switch (control.Garsadex_f()) {
            case "edittext":
                // A custom field with no stored value is left for the user to type.
                if (control.Garsadex_e() == null || !(view instanceof TextView)) {
                    return false;
                }
                ((TextView) view).setText(control.Garsadex_e());
                return true;
            case "button":
                return view.performClick();
            case "checkbox":
            case "radiobutton":
                if (!(view instanceof CompoundButton)) {
                    return false;
                }
                ((CompoundButton) view).setChecked(control.Garsadex_a());
                return true;
            case "listview":
                if (!(view instanceof AdapterView)) {
                    return false;
                }
                AdapterView<?> list = (AdapterView<?>) view;
                for (int i = 0; i < list.getCount(); i++) {
                    if (String.valueOf(list.getItemAtPosition(i)).equals(control.Garsadex_d())) {
                        list.setSelection(i);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
