/*
 * Shows a scrolling page with a territory leaderboard and an online-player list, each fetched from
 * its own server endpoint and cached in a JSON array. refresh throttles loads to one round per 4
 * seconds and redraws from cache at once. Each successful response replaces its cache and triggers
 * another redraw. render rebuilds every row from scratch, keeps the scroll offset, and lets taps
 * on other players open a direct message. build must run before refresh does anything.
 */
package com.garrilin.watch;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class RankTab extends Tab {
  private LinearLayout list;
  private ScrollView scroll;
  /**
   * Each flag blocks a second request to its endpoint until the first answers; fail clears the
   * flag but keeps the cache, so old rows stay visible.
   */
  private boolean loadingRank = false, loadingOnline = false;
  private JSONArray rankItems = new JSONArray();
  private JSONArray onlineItems = new JSONArray();
  private long lastLoad = 0; // 节流

  RankTab(MainActivity act) { super(act); }

  View build() {
    scroll = new ScrollView(ctx); scroll.setBackgroundColor(Ui.BG);
    list = Ui.col(ctx); list.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8));
    scroll.addView(list);
    return scroll;
  }

  void refresh() {
    // Returns early before build, because render needs both list and scroll to exist.
    if (list == null) return;
    // 如果 4 秒内刚刷新过，只重渲染缓存，不重新发请求
    if (System.currentTimeMillis() - lastLoad < 4000) { render(); return; }
    // The timestamp is set before the requests are sent, so a failed load still blocks new
    // requests for 4 seconds.
    lastLoad = System.currentTimeMillis();
    if (!loadingRank) { loadingRank = true;
      act.call("GET", "/api/leaderboard", null, new MainActivity.Callback() {
        // A missing "items" array becomes empty, so the tab shows the empty hint instead of stale
        // rows.
        public void ok(JSONObject r) { loadingRank = false; JSONArray a = r.optJSONArray("items"); rankItems = a == null ? new JSONArray() : a; render(); }
        public void fail(String m) { loadingRank = false; }
      });
    }
    if (!loadingOnline) { loadingOnline = true;
      act.call("GET", "/api/players/online", null, new MainActivity.Callback() {
        public void ok(JSONObject r) { loadingOnline = false; JSONArray a = r.optJSONArray("items"); onlineItems = a == null ? new JSONArray() : a; render(); }
        public void fail(String m) { loadingOnline = false; }
      });
    }
    render(); // 立刻用缓存画一次，不空白
  }

  private void render() {
    // The offset is read before the rows are cleared, because emptying the list shrinks the
    // content and resets the scroll position.
    final int y = scroll.getScrollY();
    list.removeAllViews();

    list.addView(Ui.title(ctx, "排行榜 · 按领地"), Ui.lp(-1, -2));
    if (rankItems.length() == 0) list.addView(Ui.hint(ctx, "暂无数据"), Ui.lp(-1, -2));
    for (int i = 0; i < rankItems.length(); i++) {
      JSONObject it = rankItems.optJSONObject(i);
      if (it == null) continue; // 跳过 null
      // The cap checks the raw index, so at most 50 entries show (indices 0 to 49); a skipped null
      // still uses up a rank number.
      if (i > 49) break;
      LinearLayout c = Ui.card(ctx);
      LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx, 4); list.addView(c, lp);
      LinearLayout r = Ui.row(ctx);
      // First place is yellow, second and third use the accent colour, and the rest are dim.
      TextView no = Ui.tv(ctx, String.valueOf(i + 1), 13, i == 0 ? Ui.YELLOW : i < 3 ? Ui.ACCENT : Ui.DIM);
      no.setMinWidth(Ui.dp(ctx, 28));
      r.addView(no, Ui.lp(Ui.dp(ctx, 30), -2));
      // The player's own row is green when its id equals act.myId.
      r.addView(Ui.tv(ctx, it.optString("name", "?"), 13, it.optInt("id") == act.myId ? Ui.GREEN : Ui.TEXT), Ui.lp(0, -2, 1));
      r.addView(Ui.tv(ctx, it.optInt("cells", 0) + " 格", 12, Ui.TEXT), Ui.lp(-2, -2));
      c.addView(r, Ui.lp(-1, -2));
      c.addView(Ui.hint(ctx, "金币 " + it.optInt("coins", 0) + "  ·  兵 " + it.optInt("troops", 0)), Ui.lp(-1, -2));
      final int pid = it.optInt("id", 0); final String pname = it.optString("name", "");
      // The player's own card gets no tap handler, so it cannot open a direct message to itself.
      if (pid != act.myId) c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.openDm(pid, pname); } });
    }

    // This empty text view is a 10dp spacer between the two sections.
    list.addView(Ui.tv(ctx, "", 10, Ui.DIM), Ui.lp(1, Ui.dp(ctx, 10)));
    list.addView(Ui.title(ctx, "在线玩家（5分钟内）"), Ui.lp(-1, -2));
    if (onlineItems.length() == 0) list.addView(Ui.hint(ctx, "暂无在线玩家"), Ui.lp(-1, -2));
    for (int i = 0; i < onlineItems.length(); i++) {
      JSONObject it = onlineItems.optJSONObject(i);
      if (it == null) continue; // 跳过 null
      // As above, at most 30 online players show (indices 0 to 29).
      if (i > 29) break;
      final int pid = it.optInt("id", 0); final String pname = it.optString("name", "");
      LinearLayout r = Ui.row(ctx); r.setBackground(Ui.round(Ui.CARD, Ui.dp(ctx, 8))); Ui.pad(r, ctx, 10, 7, 10, 7);
      LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx, 4); list.addView(r, lp);
      r.addView(Ui.tv(ctx, pname, 12, pid == act.myId ? Ui.GREEN : Ui.TEXT), Ui.lp(0, -2, 1));
      r.addView(Ui.tv(ctx, "兵 " + it.optInt("troops", 0), 11, Ui.DIM), Ui.lp(-2, -2));
      if (pid != act.myId) {
        Button p = Ui.btn(ctx, "私聊"); p.setTextSize(Ui.sp(ctx, 11));
        r.addView(p, Ui.lp(Ui.dp(ctx, 56), Ui.dp(ctx, 34)));
        p.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.openDm(pid, pname); } });
      }
    }

    // Posted so the scroll runs after the new rows are laid out; scrolling at once would clamp
    // against the emptied content.
    scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, y); } }); // 刷新后保持滚动位置
  }
}
