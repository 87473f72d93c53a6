// Stand-in for the SDK's verify-code dialog: a title, one code field and two buttons.
package com.garsadex.sdk.sso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

class VerifyDialog extends AlertDialog {

    private final EditText input;

    private VerifyDialog(Context context) {
        super(context);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setHint("4位验证码");
        setView(input);
    }

    String getInputText() {
        return input.getText().toString().trim();
    }

    static class Builder {

        private final VerifyDialog dialog;

        Builder(Context context) {
            dialog = new VerifyDialog(context);
        }

        Builder setTitle(String title) {
            dialog.setTitle(title);
            return this;
        }

        Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        VerifyDialog build() {
            return dialog;
        }
    }
}
