/*
 * Builds the barracks screen inside a scroll view: a status card, a card with recruit, upgrade and
 * collect buttons, and a rules card. Each button posts to its own server endpoint through
 * act.call. On success it toasts a field from the reply and calls act.refreshNow; on failure it
 * toasts the error. refresh fills the three status lines from act.me and does nothing until build
 * has created the views.
 */
package com.garrilin.watch;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

// ============ 兵营/征兵 ============
class BarracksTab extends Tab {
    /**
     * These stay null until build runs; refresh checks stats to tell whether the views exist yet.
     */
    private TextView stats, income, hint;
    private EditText countInput;
    BarracksTab(MainActivity a) { super(a); }

    @Override
    View build() {
        ScrollView sc = new ScrollView(ctx);
        sc.setBackgroundColor(Ui.BG);
        LinearLayout c = Ui.col(ctx);
        c.setPadding(Ui.dp(ctx,10), Ui.dp(ctx,8), Ui.dp(ctx,10), Ui.dp(ctx,8));

        LinearLayout stCard = Ui.card(ctx);
        // -1 and -2 match Android's MATCH_PARENT and WRAP_CONTENT values.
        stCard.addView(Ui.title(ctx, "兵营"), Ui.lp(-1,-2));
        stats = Ui.tv(ctx, "", 13, Ui.TEXT); stCard.addView(stats, Ui.lp(-1,-2));
        income = Ui.tv(ctx, "", 12, Ui.DIM); stCard.addView(income, Ui.lp(-1,-2));
        hint = Ui.tv(ctx, "", 11, Ui.YELLOW); stCard.addView(hint, Ui.lp(-1,-2));
        c.addView(stCard, Ui.lp(-1,-2));

        LinearLayout recruit = Ui.card(ctx);
        LinearLayout.LayoutParams rp = Ui.lp(-1,-2); rp.topMargin = Ui.dp(ctx,8); c.addView(recruit, rp);
        recruit.addView(Ui.title(ctx, "招募士兵"), Ui.lp(-1,-2));
        recruit.addView(Ui.hint(ctx, "每个士兵 10 金币，上限由兵营等级决定"), Ui.lp(-1,-2));
        LinearLayout row = Ui.row(ctx);
        countInput = Ui.input(ctx, "数量");
        countInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        countInput.setText("10");
        // A zero width with weight 1 lets the input take all of the row width left beside the
        // fixed 78 dp button.
        row.addView(countInput, Ui.lp(0, Ui.dp(ctx,44), 1));
        Button go = Ui.btn(ctx, "招 募"); go.setBackground(Ui.round(0xFF1E5E2A, Ui.dp(ctx,8)));
        row.addView(go, Ui.lp(Ui.dp(ctx,78), Ui.dp(ctx,44)));
        LinearLayout.LayoutParams rl = Ui.lp(-1,-2); rl.topMargin = Ui.dp(ctx,6);
        recruit.addView(row, rl);

        Button up = Ui.btn(ctx, "升级兵营"); up.setBackground(Ui.round(0xFF1B4B73, Ui.dp(ctx,8)));
        LinearLayout.LayoutParams ul = Ui.lp(-1, Ui.dp(ctx,44)); ul.topMargin = Ui.dp(ctx,8);
        recruit.addView(up, ul);

        Button coll = Ui.btn(ctx, "收取金币"); coll.setBackground(Ui.round(0xFF6B5314, Ui.dp(ctx,8)));
        LinearLayout.LayoutParams cl = Ui.lp(-1, Ui.dp(ctx,44)); cl.topMargin = Ui.dp(ctx,6);
        recruit.addView(coll, cl);

        // 规则说明
        LinearLayout rules = Ui.card(ctx);
        LinearLayout.LayoutParams rl2 = Ui.lp(-1,-2); rl2.topMargin = Ui.dp(ctx,8); c.addView(rules, rl2);
        rules.addView(Ui.title(ctx, "玩法"), Ui.lp(-1,-2));
        rules.addView(Ui.hint(ctx, "· 领地里每块地按等级持续产出金币\n· 招募的士兵用于攻打其他玩家\n· 兵营等级越高，可容纳的士兵越多"), Ui.lp(-1,-2));
        sc.addView(c);

        // Empty text, or a number too large for an int, fails to parse and shows "请输入数量". "0"
        // parses but is stopped by the n < 1 check.
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int n;
                try { n = Integer.parseInt(countInput.getText().toString().trim()); }
                catch (Exception e) { act.toast("请输入数量"); return; }
                if (n < 1) { act.toast("数量至少 1"); return; }
                JSONObject b = new JSONObject();
                // Android's JSONObject.put declares a checked JSONException, so the call must be
                // wrapped even though an int key and value cannot fail here.
                try { b.put("count", n); } catch (Exception e) {}
                act.call("POST", "/api/troops/recruit", b, new MainActivity.Callback() {
                    @Override public void ok(JSONObject r) {
                        // Shows the troops count from the server reply, or 0 if that field is
                        // missing.
                        act.toast("招募完成，现有 " + r.optInt("troops", 0) + " 兵");
                        act.refreshNow();
                    }
                    @Override public void fail(String err) { act.toast(err); }
                });
            }
        });
        up.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An empty JSON object is sent as the body; the upgrade needs no parameters.
                act.call("POST", "/api/barracks/upgrade", new JSONObject(), new MainActivity.Callback() {
                    @Override public void ok(JSONObject r) {
                        act.toast("兵营升级到 " + r.optInt("barracks", 0) + " 级"); act.refreshNow();
                    }
                    @Override public void fail(String err) { act.toast(err); }
                });
            }
        });
        coll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                act.call("POST", "/api/income/collect", new JSONObject(), new MainActivity.Callback() {
                    @Override public void ok(JSONObject r) {
                        // A missing or zero collected field shows the "暂无可收取金币" toast instead of
                        // an amount.
                        int got = r.optInt("collected", 0);
                        act.toast(got > 0 ? "收取 " + got + " 金币" : "暂无可收取金币"); act.refreshNow();
                    }
                    @Override public void fail(String err) { act.toast(err); }
                });
            }
        });
        return sc;
    }

    @Override
    void refresh() {
        // Guards against refresh running before build.
        if (stats == null) return;
        // Any field missing from act.me shows as 0.
        JSONObject me = act.me;
        int troops = me.optInt("troops", 0);
        int capacity = me.optInt("capacity", 0);
        int lv = me.optInt("barracks", 0);
        stats.setText("士兵 " + troops + "/" + capacity + "  ·  兵营 " + lv + " 级");
        // optDouble always prints a decimal, so a rate of 2 appears as "2.0/分".
        income.setText("金币 " + me.optInt("coins", 0) + "  ·  待收 " + me.optInt("pending", 0) + "  ·  收入 " + me.optDouble("income_rate", 0) + "/分");
        // The upgrade cost and the next capacity are computed on the client. At level 3 the hint
        // shows 600 coins and room for 200 troops. Level 10 or above shows the max-level text
        // instead.
        int nextCost = lv * 200;
        if (lv >= 10) hint.setText("兵营已满级");
        else hint.setText("升级兵营需 " + nextCost + " 金币  ·  可容纳 " + ((lv+1)*50) + " 兵");
    }
}
