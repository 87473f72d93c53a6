// Stand-in for the SDK UI's rounded alert dialog; its content is CustomDialogView.
package com.garsadex.sdk.common.ui.Garsadex_a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class Garsadex_c extends Dialog {

    public Garsadex_c(Context context, Garsadex_a builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new CustomDialogView(context, this, builder));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Collects the dialog's texts and button actions. */
    public static class Garsadex_a {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        public Garsadex_a(Context context) {
            this.context = context;
        }

        public Garsadex_a setTitle(String title) {
            this.title = title;
            return this;
        }

        public Garsadex_a setMessage(String message) {
            this.message = message;
            return this;
        }

        public Garsadex_a setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Garsadex_a setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Garsadex_c create() {
            return new Garsadex_c(context, this);
        }

        public String Garsadex_f() {
            return title;
        }

        public String Garsadex_a() {
            return message;
        }

        public String Garsadex_e() {
            return negativeText;
        }

        public String Garsadex_b() {
            return positiveText;
        }

        public View.OnClickListener Garsadex_d() {
            return negativeListener;
        }

        public View.OnClickListener Garsadex_c() {
            return positiveListener;
        }
    }
}
