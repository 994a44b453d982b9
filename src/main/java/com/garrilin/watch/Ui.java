package com.garrilin.watch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// ============================== 界面工具：主题、缩放、控件 ==============================
class Ui {
    static boolean light = false;
    static float scale = 1f;
    static int BG, CARD, TABBAR, TEXT, DIM, ACCENT, RED, YELLOW, GREEN;
    static { applyTheme(false); }

    static void applyTheme(boolean l) {
        light = l;
        BG = l ? 0xFFF2F4F7 : 0xFF000000;
        CARD = l ? 0xFFFFFFFF : 0xFF1C1F26;
        TABBAR = l ? 0xFFE3E7EE : 0xFF111318;
        TEXT = l ? 0xFF1A1C20 : 0xFFEDEFF3;
        DIM = l ? 0xFF5F6670 : 0xFF9AA1AC;
        ACCENT = l ? 0xFF1565C0 : 0xFF64B5F6;
        RED = l ? 0xFFC62828 : 0xFFEF5350;
        YELLOW = l ? 0xFF8D6E00 : 0xFFFFD54F;
        GREEN = l ? 0xFF2E7D32 : 0xFF81C784;
    }

    static int dp(Context c, float n) {
        return Math.round(n * c.getResources().getDisplayMetrics().density * scale);
    }

    static float sp(Context c, float n) { return n * scale; }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) { return new LinearLayout.LayoutParams(w, h, weight); }

    static void pad(View v, Context c, int l, int t, int r, int b) {
        v.setPadding(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    static TextView tv(Context c, String text, float size, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp(c, size));
        t.setTextColor(color);
        return t;
    }

    static TextView title(Context c, String text) {
        TextView t = tv(c, text, 14, ACCENT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(c, 6), 0, dp(c, 4));
        return t;
    }

    static TextView hint(Context c, String text) { return tv(c, text, 11, DIM); }

    static TextView msg(Context c, String text) { return tv(c, text, 13, TEXT); }

    static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextSize(sp(c, 13));
        e.setTextColor(TEXT);
        e.setHintTextColor(DIM);
        e.setBackground(round(CARD, dp(c, 8)));
        e.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        return e;
    }

    static Button btn(Context c, String text) {
        Button b = new Button(c) {
            @Override public void setBackground(Drawable d) {
                super.setBackground(d);
                // 调用方换成深色底（如兵营按钮）时，浅色主题下改用白字以保持可读。
                if (light && d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null
                        && Color.luminance(((GradientDrawable) d).getColor().getDefaultColor()) < 0.3f)
                    setTextColor(0xFFFFFFFF);
            }
        };
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(sp(c, 12));
        b.setBackground(round(light ? 0xFFD5DBE5 : 0xFF2C313B, dp(c, 8)));
        // 禁用的按钮（如返回中的撤退）用暗色字区分。
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{DIM, TEXT}));
        b.setPadding(dp(c, 4), 0, dp(c, 4), 0);
        return b;
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(round(CARD, dp(c, 10)));
        pad(l, c, 10, 8, 10, 8);
        return l;
    }
}
