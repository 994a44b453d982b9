/*
 * Shows the entries of act.marches as cards. refresh rebuilds all cards on each call, placing the
 * last array entry first, and keeps the scroll position across the rebuild. Marches whose player
 * matches act.myId and that are not done get a retreat button, which posts to the server, and an
 * attack-again button, which switches to tab 0. modeName, statusName and timeText turn the
 * server's codes and timestamps into display text.
 */
package com.garrilin.watch;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

// ============ 行军 ============
class MarchTab extends Tab {
    /**
     * Both stay null until build runs; refresh checks list before touching either.
     */
    private LinearLayout list;
    private ScrollView scroll;
    MarchTab(MainActivity a) { super(a); }

    @Override
    View build() {
        scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(Ui.BG);
        list = Ui.col(ctx);
        list.setPadding(Ui.dp(ctx,8), Ui.dp(ctx,8), Ui.dp(ctx,8), Ui.dp(ctx,8));
        scroll.addView(list);
        return scroll;
    }

    @Override
    void refresh() {
        if (list == null) return;
        // Captured before removeAllViews, because clearing the content shrinks it and loses the
        // offset.
        final int scrollY = scroll.getScrollY();
        list.removeAllViews();
        JSONArray arr = act.marches;
        // With no marches, only a hint is added and the scroll restore is skipped.
        if (arr.length() == 0) {
            list.addView(Ui.hint(ctx, "暂无行军。去领地点击别人的地块出兵吧。"), Ui.lp(-1,-2));
            return;
        }
        // Current epoch seconds; timeText subtracts this from the arrive and return_at fields.
        long now = System.currentTimeMillis() / 1000;
        // Walks the array backwards, so the last entry is drawn at the top.
        for (int i = arr.length() - 1; i >= 0; i--) {
            // Entries that are not JSON objects are skipped.
            JSONObject m = arr.optJSONObject(i); if (m == null) continue;
            LinearLayout c = Ui.card(ctx);
            LinearLayout.LayoutParams lp = Ui.lp(-1,-2); lp.bottomMargin = Ui.dp(ctx,6);
            list.addView(c, lp);
            int pid = m.optInt("player", 0);
            String pname = m.optString("player_name", "?");
            String status = m.optString("status", "");
            String mode = m.optString("mode", "");
            boolean mine = pid == act.myId;

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.tv(ctx, (mine ? "我" : pname) + " · " + modeName(mode), 13, mine ? Ui.ACCENT : Ui.TEXT), Ui.lp(0,-2,1));
            head.addView(Ui.tv(ctx, statusName(status), 11, "done".equals(status) ? Ui.DIM : Ui.GREEN), Ui.lp(-2,-2));
            c.addView(head, Ui.lp(-1,-2));
            String tn = m.optString("target_name", "");
            // With no target_name, the label falls back to the target id, e.g. "地块 #42".
            if (tn.length() == 0) tn = "地块 #" + m.optInt("target", 0);
            c.addView(Ui.msg(ctx, "目标：" + tn + "  (" + m.optInt("tx", 0) + "," + m.optInt("ty", 0) + ")"), Ui.lp(-1,-2));
            c.addView(Ui.hint(ctx, "兵力 " + m.optInt("troops", 0) + "  ·  " + timeText(m, status, now)), Ui.lp(-1,-2));

            String result = m.optString("result", "");
            // optString returns the text "null" for a JSON null, so that value is filtered out as
            // well as the empty string.
            if (result.length() > 0 && !"null".equals(result))
                c.addView(Ui.hint(ctx, "战报：" + result), Ui.lp(-1,-2));

            // 自己未结束的行军显示撤退/再打按钮
            if (mine && !"done".equals(status)) {
                // Copied into final locals so the click listeners below can capture the values
                // from this iteration.
                final int marchId = m.optInt("id", 0);
                final int targetId = m.optInt("target", 0);
                LinearLayout ops = Ui.row(ctx);
                Button ret = Ui.btn(ctx, "撤退"); ret.setTextSize(Ui.sp(ctx,11));
                // A march that is already returning still shows the retreat button, but it is
                // disabled.
                if ("returning".equals(status)) ret.setEnabled(false);
                ops.addView(ret, Ui.lp(0, Ui.dp(ctx,38), 1));
                Button again = Ui.btn(ctx, "再打一次"); again.setTextSize(Ui.sp(ctx,11));
                ops.addView(again, Ui.lp(0, Ui.dp(ctx,38), 1));
                c.addView(ops, Ui.lp(-1,-2));
                ret.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        JSONObject b = new JSONObject();
                        try { b.put("march_id", marchId); } catch (Exception e) {}
                        act.call("POST", "/api/march/retreat", b, new MainActivity.Callback() {
                            @Override public void ok(JSONObject r) { act.toast("已下令撤退"); act.refreshNow(); }
                            @Override public void fail(String err) { act.toast(err); }
                        });
                    }
                });
                again.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        act.toast("在领地点该地块再次出兵");
                        // Only switches to tab 0 and toasts the target id; no target is passed on.
                        act.switchTab(0);
                        if (targetId > 0) act.toast("目标地块 #" + targetId);
                    }
                });
            }
        }
        // 恢复刷新前的滚动位置
        scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, scrollY); } });
    }

    /**
     * Codes that are not known are shown unchanged.
     */
    private String modeName(String m) {
        if ("raid".equals(m)) return "掠夺";
        if ("assault".equals(m)) return "强攻";
        if ("occupy".equals(m)) return "占领";
        return "scout".equals(m) ? "侦察" : m;
    }
    private String statusName(String s) {
        if ("marching".equals(s)) return "行军中";
        if ("fighting".equals(s)) return "战斗中";
        if ("returning".equals(s)) return "返回中";
        return "done".equals(s) ? "已结束" : s;
    }
    /**
     * With now 1000 and arrive 1030, a marching entry shows "到达还需 30 秒"; once arrive is not after
     * now, it shows "即将到达". Statuses other than marching and returning get no time text.
     */
    private String timeText(JSONObject m, String status, long now) {
        long arrive = m.optLong("arrive", 0);
        if ("marching".equals(status)) { long r = arrive - now; return r > 0 ? "到达还需 " + r + " 秒" : "即将到达"; }
        if ("returning".equals(status)) { long r = m.optLong("return_at", 0) - now; return r > 0 ? "返程还需 " + r + " 秒" : "即将返回"; }
        return "";
    }
}
