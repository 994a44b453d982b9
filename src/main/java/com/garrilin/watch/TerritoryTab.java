/*
 * Builds the territory tab and handles everything done on its map: a status line, a zoomable map
 * with floating zoom buttons, and a row for buying a plot. Tapping a map cell goes through
 * onSelect. An empty cell only updates the selection line with a price hint. An occupied plot
 * opens a detail dialog: plots owned by act.myId offer rename, upgrade and weapon placement, and
 * other plots offer four march modes. Each action posts a small JSON body through act.call, and on
 * success shows a toast and calls act.refreshNow. refresh() then pushes act.plots and act.me back
 * into the map and labels. The map field is set only in build(), so setWorld and refresh do
 * nothing until build has run.
 */
package com.garrilin.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 领地：大地图 + 网格放大缩小 + 定向占领/拆家 */
class TerritoryTab extends Tab {
    /**
     * Created in build(); it stays null before that, which is why setWorld and refresh check it.
     */
    private MapView map;
    private TextView info, selInfo;
    private Spinner sizeSpinner;
    private EditText nameInput;

    TerritoryTab(MainActivity activity) { super(activity); }

    /** 地图上 +/- 按钮的缩放倍率，两者互为倒数 */
    private static final float ZOOM_IN = 1.35f;
    private static final float ZOOM_OUT = 0.7407407f;
    /**
     * Lays out a vertical column: info line, map area, selection line, buy row. All click
     * listeners are wired at the end, after every view exists.
     */
    @Override View build() {
        LinearLayout root = Ui.col(ctx);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(ctx, 8);
        root.setPadding(pad, Ui.dp(ctx, 6), pad, Ui.dp(ctx, 6));

        info = Ui.tv(ctx, "", 12, Ui.TEXT);
        root.addView(info, Ui.lp(-1, -2));

        // 地图始终铺满窗口，+/- 悬浮地图内部
        FrameLayout mapWrap = new FrameLayout(ctx);
        // Taps on the map are forwarded to onSelect with the cell coordinates and the plot
        // covering them, or null for empty ground.
        map = new MapView(ctx);
        map.setListener(new MapView.Listener() {
            @Override public void onCell(int x, int y, MapView.Plot pl) { onSelect(x, y, pl); }
        });
        mapWrap.addView(map, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout zoomBar = Ui.row(ctx);
        Button zIn = Ui.btn(ctx, "＋");
        Button zOut = Ui.btn(ctx, "－");
        Button zMy = Ui.btn(ctx, "我");
        int zs = Ui.dp(ctx, 36), zh = Ui.dp(ctx, 32);
        zIn.setTextSize(Ui.sp(ctx, 14));
        zOut.setTextSize(Ui.sp(ctx, 14));
        zMy.setTextSize(Ui.sp(ctx, 11));
        zoomBar.addView(zIn, Ui.lp(zs, zh));
        zoomBar.addView(zOut, Ui.lp(zs, zh));
        zoomBar.addView(zMy, Ui.lp(zs, zh));
        FrameLayout.LayoutParams zlp =
            new FrameLayout.LayoutParams(-2, -2);
        zlp.gravity = Gravity.BOTTOM | Gravity.END;
        zlp.setMargins(0, 0, Ui.dp(ctx, 6), Ui.dp(ctx, 6));
        // On round screens the bar is centred and lifted 12dp so it stays inside the visible
        // circle instead of sitting in the clipped bottom-right corner.
        if (act.isRound()) { zlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; zlp.setMargins(0, 0, 0, Ui.dp(ctx, 12)); }
        mapWrap.addView(zoomBar, zlp);
        // Zero height with weight 1 gives the map all vertical space left after the fixed-height
        // rows.
        root.addView(mapWrap, Ui.lp(-1, 0, 1f));

        selInfo = Ui.tv(ctx, "点击地图选择格子 · 2×2 需 100 币", 11, Ui.DIM);
        root.addView(selInfo, Ui.lp(-1, -2));

        LinearLayout buy = Ui.row(ctx);
        sizeSpinner = new Spinner(ctx);
        // The item order matters: buyPlot and priceHint both read the selected position as index
        // 0, 1 or 2 for sizes 2, 4 and 6.
        ArrayAdapter<String> ad = new ArrayAdapter<>(ctx,
            android.R.layout.simple_spinner_item, new String[]{"2×2", "4×4", "6×6"});
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(ad);
        buy.addView(sizeSpinner, Ui.lp(0, Ui.dp(ctx, 42), 1.15f));

        nameInput = Ui.input(ctx, "地块名");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        buy.addView(nameInput, Ui.lp(0, Ui.dp(ctx, 42), 1f));

        Button buyBtn = Ui.btn(ctx, "购买");
        buy.addView(buyBtn, Ui.lp(Ui.dp(ctx, 56), Ui.dp(ctx, 42)));
        root.addView(buy, Ui.lp(-1, -2));
        zIn.setOnClickListener(v -> map.zoomBy(ZOOM_IN));
        zOut.setOnClickListener(v -> map.zoomBy(ZOOM_OUT));
        zMy.setOnClickListener(v -> map.centerOnMyLand());
        buyBtn.setOnClickListener(v -> buyPlot());
        return root;
    }

    /**
     * World data arriving before build() is dropped rather than stored.
     */
    void setWorld(JSONObject w) { if (map != null) map.setWorld(w); }

    /**
     * Repaints from the activity's cached state; it does not fetch anything itself. Missing keys
     * in act.me show as 0.
     */
    @Override void refresh() {
        if (map == null) return;
        map.setPlots(act.plots, act.myId);
        JSONObject me = act.me;
        info.setText("金币 " + me.optInt("coins", 0)
            + "  ·  领地 " + me.optInt("cells", 0) + "/1000 格"
            + "  ·  收入 " + me.optDouble("income_rate", 0) + "/分");
        // A negative X means nothing is selected. When a cell is selected, this replaces the
        // richer text written by onSelect with bare coordinates.
        if (map.getSelX() >= 0) selInfo.setText("已选 (" + map.getSelX() + ", " + map.getSelY() + ")");
    }

    /**
     * A null plot means the tapped cell is empty. Only occupied cells open a dialog.
     */
    private void onSelect(int x, int y, MapView.Plot p) {
        if (p == null) {
            selInfo.setText("已选 (" + x + ", " + y + ") 空地 · " + priceHint());
            return;
        }
        selInfo.setText("已选 (" + x + ", " + y + ") · "
            + (p.name.length() > 0 ? p.name : p.ownerName));
        showPlot(p);
    }

    private String priceHint() {
        // Falls back to index 0 (2×2) if the spinner has not been built yet. For example,
        // selection 1 gives "4x4 需 300 币".
        int sel = sizeSpinner == null ? 0 : sizeSpinner.getSelectedItemPosition();
        int[] sizes = {2, 4, 6}, prices = {100, 300, 600};
        return sizes[sel] + "x" + sizes[sel] + " 需 " + prices[sel] + " 币";
    }

    // ===== 地块操作 =====
    private void showPlot(final MapView.Plot p) {
        LinearLayout box = Ui.col(ctx);
        // Round screens get wider side padding so text clears the curved edges.
        Ui.pad(box, ctx, act.isRound() ? 28 : 14, 8, act.isRound() ? 28 : 14, 8);
        box.addView(Ui.msg(ctx, "主人：" + (p.ownerName.length() > 0 ? p.ownerName : "-")
            + (p.owner == act.myId ? "（我）" : "")));
        box.addView(Ui.msg(ctx, "坐标：(" + p.x + ", " + p.y + ")  占地 " + p.size + "x" + p.size));
        box.addView(Ui.msg(ctx, "等级 " + p.level + "  ·  HP " + p.hp + "/" + p.maxHp));
        if (p.owner == act.myId) {
            box.addView(Ui.msg(ctx, "已布防 " + countWeapons(p.id) + " / 3"));
            addWeaponList(box, p.id);
        }

        ScrollView sc = new ScrollView(ctx);
        sc.addView(box, Ui.lp(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(ctx)
            .setTitle(p.name.length() > 0 ? p.name : "地块 #" + p.id)
            .setView(sc)
            .setNegativeButton("关闭", null)
            .create();

        // Owners get management buttons; for anyone else the same box is filled with the attack
        // controls.
        if (p.owner == act.myId) {
            LinearLayout btns = Ui.row(ctx);
            Button rename = Ui.btn(ctx, "改名");
            Button up = Ui.btn(ctx, "升级");
            btns.addView(rename, Ui.lp(0, Ui.dp(ctx, 40), 1));
            btns.addView(up, Ui.lp(0, Ui.dp(ctx, 40), 1));
            box.addView(btns, Ui.lp(-1, -2));
            Button wep = Ui.btn(ctx, "武器布防");
            LinearLayout.LayoutParams wp = Ui.lp(-1, Ui.dp(ctx, 40));
            wp.topMargin = Ui.dp(ctx, 6);
            box.addView(wep, wp);
            // Each button closes this dialog first, so only one dialog is on screen when the
            // follow-up opens.
            rename.setOnClickListener(v -> { dlg.dismiss(); renamePlot(p); });
            up.setOnClickListener(v -> { dlg.dismiss(); upgradePlot(p); });
            wep.setOnClickListener(v -> { dlg.dismiss(); weaponDialog(p); });
        } else {
            buildAttackUI(box, dlg, p);
        }
        dlg.show();
    }

    /**
     * Counts the current player's weapons whose plot_id matches. Entries without plot_id read as
     * -1, so they never match a real plot. Any JSON error returns the count reached so far.
     */
    private int countWeapons(int plotId) {
        int c = 0;
        try {
            JSONArray w = act.me.optJSONArray("weapons");
            if (w == null) return 0;
            for (int i = 0; i < w.length(); i++) {
                if (w.getJSONObject(i).optInt("plot_id", -1) == plotId) c++;
            }
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Unknown weapon types are shown by their raw type string.
     */
    private String weaponName(String t) {
        if ("mine".equals(t)) return "地雷";
        if ("bomb".equals(t)) return "炸弹";
        if ("turret".equals(t)) return "炮塔";
        return t;
    }

    /**
     * Appends one hint line per weapon on this plot, with its cell coordinates. Entries that are
     * not objects are skipped.
     */
    private void addWeaponList(LinearLayout box, int plotId) {
        try {
            JSONArray arr = act.me.optJSONArray("weapons");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i);
                if (w == null) continue;
                if (w.optInt("plot_id", -1) != plotId) continue;
                String line = " · " + weaponName(w.optString("type", ""))
                    + " (" + w.optInt("x", 0) + ", " + w.optInt("y", 0) + ")";
                box.addView(Ui.hint(ctx, line), Ui.lp(-1, -2));
            }
        } catch (Exception ignored) {}
    }

    private void weaponDialog(final MapView.Plot p) {
        // The map selection is captured when the dialog opens, so later taps on the map do not
        // change where the weapon goes.
        final int sx = map.getSelX(), sy = map.getSelY();
        // Checks only that the selected cell lies inside the plot's square. For example, a plot at
        // (10, 20) with size 4 accepts x 10..13 and y 20..23. A selection of -1 (none) always
        // fails.
        boolean inCell = sx >= p.x && sx < p.x + p.size && sy >= p.y && sy < p.y + p.size;
        LinearLayout box = Ui.col(ctx);
        Ui.pad(box, ctx, act.isRound() ? 28 : 14, 8, act.isRound() ? 28 : 14, 8);
        box.addView(Ui.msg(ctx, "每块地最多 3 个武器 · 已布防 " + countWeapons(p.id) + " / 3"));
        addWeaponList(box, p.id);
        box.addView(Ui.hint(ctx, "地雷 120 · 炸弹 200 · 炮塔 350 金币"));
        box.addView(Ui.msg(ctx, inCell
            ? "埋设格子：(" + sx + ", " + sy + ")"
            : "请先在地图上点地块内的空格子"), Ui.lp(-1, -2));
        final AlertDialog dlg = new AlertDialog.Builder(ctx)
            .setTitle("武器布防")
            .setView(box)
            .setNegativeButton("关闭", null)
            .create();
        final String[] types = {"mine", "bomb", "turret"};
        String[] labels = {"地雷 120", "炸弹 200", "炮塔 350"};
        LinearLayout btns = Ui.row(ctx);
        // The types and labels arrays are parallel, so button i sends types[i].
        for (int i = 0; i < 3; i++) {
            final String type = types[i];
            Button b = Ui.btn(ctx, labels[i]);
            b.setTextSize(Ui.sp(ctx, 10));
            btns.addView(b, Ui.lp(0, Ui.dp(ctx, 40), 1));
            b.setOnClickListener(v -> {
                // When the selection is outside the plot, the dialog stays open so the user can
                // pick another type after reselecting.
                if (!inCell) { act.toast("先在地图上点地块内的空格子"); return; }
                dlg.dismiss();
                placeWeapon(p, sx, sy, type);
            });
        }
        box.addView(btns, Ui.lp(-1, -2));
        dlg.show();
    }

    private void placeWeapon(MapView.Plot p, final int x, final int y, final String type) {
        JSONObject body = new JSONObject();
        try {
            body.put("plot_id", p.id);
            body.put("x", x);
            body.put("y", y);
            body.put("type", type);
        } catch (Exception ignored) {}
        // The toast reuses the captured type and coordinates, because the response body is not
        // read.
        act.call("POST", "/api/weapons/place", body, new MainActivity.Callback() {
            @Override public void ok(JSONObject r) {
                act.toast("布防成功：" + weaponName(type) + " (" + x + ", " + y + ")");
                act.refreshNow();
            }
            @Override public void fail(String m) { act.toast(m); }
        });
    }

    private void buyPlot() {
        final int x = map.getSelX(), y = map.getSelY();
        // -1 means no cell has been tapped yet.
        if (x < 0 || y < 0) { act.toast("先在地图上点一个位置"); return; }
        int sel = sizeSpinner.getSelectedItemPosition();
        // Maps spinner positions 0/1/2 to sizes 2/4/6; any other position falls back to 2.
        final int size = sel == 1 ? 4 : (sel == 2 ? 6 : 2);
        String name = nameInput.getText().toString().trim();
        // A name shorter than 2 characters is replaced by a default, and one longer than 10 is cut
        // to its first 10 characters. For example, "A" becomes "基地", and a 12-character name keeps
        // only the first 10.
        if (name.length() < 2) name = "基地";
        if (name.length() > 10) name = name.substring(0, 10);

        JSONObject body = new JSONObject();
        try {
            body.put("x", x);
            body.put("y", y);
            body.put("size", size);
            body.put("name", name);
        } catch (Exception e) { act.toast("参数错误"); return; }
        // Needs a final copy because name is reassigned above, and the anonymous callback can only
        // capture effectively final locals.
        final String ok = name;
        act.call("POST", "/api/plots/buy", body, new MainActivity.Callback() {
            @Override public void ok(JSONObject r) { act.toast("购买成功：" + ok); act.refreshNow(); }
            @Override public void fail(String m) { act.toast(m); }
        });
    }

    /**
     * Opens an edit box pre-filled with the current name. The 2–10 length rule is checked again on
     * save.
     */
    private void renamePlot(final MapView.Plot p) {
        final EditText et = Ui.input(ctx, "新名称（2-10字）");
        et.setText(p.name);
        et.setSelectAllOnFocus(true);
        LinearLayout box = Ui.col(ctx);
        Ui.pad(box, ctx, 14, 8, 14, 8);
        box.addView(et, Ui.lp(-1, Ui.dp(ctx, 44)));
        new AlertDialog.Builder(ctx)
            .setTitle("改地块名")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    String nm = et.getText().toString().trim();
                    // Empty or too short or too long input only shows a toast; no request is sent.
                    if (nm.length() < 2 || nm.length() > 10) { act.toast("名字需要 2-10 个字"); return; }
                    JSONObject body = new JSONObject();
                    try { body.put("plot_id", p.id); body.put("name", nm); } catch (Exception ignored) {}
                    act.call("POST", "/api/plots/rename", body, new MainActivity.Callback() {
                        @Override public void ok(JSONObject r) { act.toast("已改名"); act.refreshNow(); }
                        @Override public void fail(String m) { act.toast(m); }
                    });
                }
            })
            .show();
    }

    private void upgradePlot(final MapView.Plot p) {
        // Plots at level 5 or above are rejected locally without contacting the server.
        if (p.level >= 5) { act.toast("已满级"); return; }
        JSONObject body = new JSONObject();
        try { body.put("plot_id", p.id); } catch (Exception ignored) {}
        act.call("POST", "/api/plots/upgrade", body, new MainActivity.Callback() {
            @Override public void ok(JSONObject r) { act.toast("升级成功"); act.refreshNow(); }
            @Override public void fail(String m) { act.toast(m); }
        });
    }

    // ===== 出兵（4 种方式）=====
    private void attackDialog(final MapView.Plot p) {
        LinearLayout box = Ui.col(ctx);
        Ui.pad(box, ctx, 14, 8, 14, 8);
        box.addView(Ui.msg(ctx, (p.name.length() > 0 ? p.name : p.ownerName)
            + "  (" + p.x + "," + p.y + ")  Lv" + p.level
            + "  HP " + p.hp + "/" + p.maxHp));
        ScrollView sc = new ScrollView(ctx);
        sc.addView(box, Ui.lp(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(ctx)
            .setTitle("出兵")
            .setView(sc)
            .setNegativeButton("取消", null)
            .create();
        buildAttackUI(box, dlg, p);
        dlg.show();
    }

    /**
     * Adds a troop count field and four mode buttons to the given box. A valid press closes the
     * given dialog and sends the march.
     */
    private void buildAttackUI(LinearLayout box, final AlertDialog dlg, final MapView.Plot p) {
        box.addView(Ui.hint(ctx, "我方兵力 " + act.me.optInt("troops", 0) + " · 侦察需 30 金币"));
        final EditText troops = Ui.input(ctx, "出兵数量");
        troops.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Pre-fills the count as the player's troops clamped to 1..50. For example, 0 troops gives
        // 1 and 200 troops gives 50.
        troops.setText(String.valueOf(Math.min(Math.max(act.me.optInt("troops", 0), 1), 50)));
        box.addView(troops, Ui.lp(-1, Ui.dp(ctx, 44)));

        LinearLayout row1 = Ui.row(ctx);
        LinearLayout row2 = Ui.row(ctx);
        String[] labels = {"侦查", "抢夺", "摧毁", "占领"};
        // Parallel to labels: "侦查" sends scout, "抢夺" raid, "摧毁" assault, "占领" occupy.
        String[] modes = {"scout", "raid", "assault", "occupy"};
        for (int i = 0; i < 4; i++) {
            final String m = modes[i];
            Button b = Ui.btn(ctx, labels[i]);
            b.setTextSize(Ui.sp(ctx, 12));
            if ("assault".equals(m)) b.setBackground(Ui.round(0xFF7B1F1F, Ui.dp(ctx, 10)));
            (i < 2 ? row1 : row2).addView(b, Ui.lp(0, Ui.dp(ctx, 40), 1));
            b.setOnClickListener(v -> {
                int t;
                // Empty, non-numeric or out-of-int-range input all land in this catch.
                try { t = Integer.parseInt(troops.getText().toString().trim()); }
                catch (Exception e) { act.toast("请输入兵力数量"); return; }
                if (t < 1) { act.toast("兵力至少 1"); return; }
                // Valid counts are 1..500 inclusive; the dialog stays open on any rejection.
                if (t > 500) { act.toast("单次最多 500 兵"); return; }
                dlg.dismiss();
                march(p, t, m);
            });
        }
        box.addView(row1, Ui.lp(-1, -2));
        box.addView(row2, Ui.lp(-1, -2));
    }

    /**
     * Sends the target plot id, troop count and mode string. A success only reports that troops
     * set out, then triggers a refresh.
     */
    private void march(MapView.Plot p, int troops, String mode) {
        JSONObject body = new JSONObject();
        try {
            body.put("target_plot", p.id);
            body.put("troops", troops);
            body.put("mode", mode);
        } catch (Exception ignored) {}
        act.call("POST", "/api/march", body, new MainActivity.Callback() {
            @Override public void ok(JSONObject r) { act.toast("军队已出发"); act.refreshNow(); }
            @Override public void fail(String m) { act.toast(m); }
        });
    }
}
