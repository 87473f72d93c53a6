// Stand-in for the SDK's watermark policy as parsed (policy strings kept as given).
package com.garsadex.sdk.sandbox.config;

import java.util.ArrayList;
import java.util.List;

public class Garsadex_d {

    public String content;
    public int textColor;
    public String fontSize;
    public int borderColor;
    public String borderSize;
    public String gradient;
    public String intervalX;
    public String intervalY;
    public String userName;
    public String displayUserName;
    public String phone;
    public boolean timestamp;
    public String sparse;
    public String lineSpacing;
    public String columnSpacing;
    public boolean sparseEnabled;
    public boolean showDisplayUsername;
    public boolean showPhoneNumber;
    public List<String> items = new ArrayList<>();
    public boolean showUser;

    public void Garsadex_j(String value) {
        content = value;
    }

    public void Garsadex_b(int value) {
        textColor = value;
    }

    public void Garsadex_k(String value) {
        fontSize = value;
    }

    public void Garsadex_a(int value) {
        borderColor = value;
    }

    public void Garsadex_a(String value) {
        borderSize = value;
    }

    public void Garsadex_d(String value) {
        gradient = value;
    }

    public void Garsadex_e(String value) {
        intervalX = value;
    }

    public void Garsadex_g(String value) {
        intervalY = value;
    }

    public void Garsadex_l(String value) {
        userName = value;
    }

    public void Garsadex_b(String value) {
        displayUserName = value;
    }

    public void Garsadex_i(String value) {
        phone = value;
    }

    public void Garsadex_b(boolean value) {
        timestamp = value;
    }

    public void Garsadex_c(String value) {
        sparse = value;
    }

    public void Garsadex_h(String value) {
        lineSpacing = value;
    }

    public void Garsadex_f(String value) {
        columnSpacing = value;
    }

    public void Garsadex_c(boolean value) {
        sparseEnabled = value;
    }

    public void Garsadex_d(boolean value) {
        showDisplayUsername = value;
    }

    public void Garsadex_e(boolean value) {
        showPhoneNumber = value;
    }

    public void Garsadex_a(List<String> value) {
        items = value;
    }

    public void Garsadex_a(boolean value) {
        showUser = value;
    }
}
