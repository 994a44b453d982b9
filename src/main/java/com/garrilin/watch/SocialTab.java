/*
 * Implements the social tab, which has four sub-views: world chat, direct messages, alliance
 * management and coin gifting. build creates the segment buttons, a scrolling body and a bottom
 * input row. setSub and openDm change the selection state and call rebuild, which clears the body
 * and per-view references, builds the chosen sub-view and starts its first load; refresh repeats
 * that load later. Every load goes through act.call with ok/fail callbacks. Each load first
 * captures its target container and draws only if that container is still the current one, so
 * replies for a view that has since been replaced are dropped.
 */
package com.garrilin.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 社交：世界聊天、私聊、同盟、金币赠送。 */
class SocialTab extends Tab {
    /**
     * Index of the active sub-view, matching subBtns order; rebuild and refresh send any value
     * other than 0, 1 or 2 to the gift branch.
     */
    private int sub = 0;                 // 0世界 1私聊 2同盟 3赠送
    private ScrollView scroll;
    private LinearLayout body;
    private EditText input;
    /**
     * Both are nulled by rebuild and then reassigned; callbacks compare their captured box against
     * these fields to detect stale replies. listBox also serves as the alliance-list container in
     * the alliance view.
     */
    private LinearLayout chatBox, listBox;          // 世界/私聊消息、私聊列表
    private LinearLayout allianceBox, memberBox, diploBox;
    private EditText allianceName;
    private TextView giftStatus;
    private EditText giftMember, giftAmount;
    private LinearLayout giftLog;

    /**
     * Per-channel cursors holding the highest message id seen so far. They are sent as since_id so
     * that only newer messages are fetched and appended. rebuild resets them to 0 when it creates
     * a fresh, empty chat box.
     */
    private long sinceGlobal = 0, sinceDm = 0;
    /**
     * 0 means no conversation is open, so the DM view shows the thread list; a positive id opens
     * that conversation.
     */
    private int dmId = 0;
    private String dmName = "";
    /**
     * In-flight flags that skip a new request of the same kind while one is pending; rebuild
     * clears them, and ok and fail clear them (loadingChat only for the box still shown, since
     * chat replies append).
     */
    private boolean loadingChat = false;
    /**
     * Three states: null means the alliance skeleton must be rebuilt on the next load; TRUE or
     * FALSE records what was last drawn. rebuild and every membership change reset it to null.
     */
    private Boolean hasAlliance = null;
    private int allianceId = 0;
    private boolean loadingAlliance = false, loadingThreads = false, loadingDiplomacy = false;
    private int[] giftMemberIds = new int[0];
    private String memberSig = "";
    private boolean loadingGift = false, loadingGiftSub = false;
    private LinearLayout inputRow;
    /**
     * Indexed by sub value so that the highlighted button follows the selection.
     */
    private Button[] subBtns = new Button[4];

    SocialTab(MainActivity act) { super(act); }

    /**
     * Builds a vertical layout from top to bottom: the segment row, the scroll body, and the input
     * row, which starts hidden.
     */
    View build() {
        LinearLayout v = Ui.col(ctx);
        v.setBackgroundColor(Ui.BG);

        LinearLayout seg = Ui.row(ctx);
        seg.setPadding(Ui.dp(ctx,4), Ui.dp(ctx,4), Ui.dp(ctx,4), Ui.dp(ctx,2));
        final String[] ss = {"世界", "私聊", "同盟", "赠送"};
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index, so each listener selects its own sub-view.
            final int idx = i;
            Button b = Ui.btn(ctx, ss[i]);
            b.setTextSize(Ui.sp(ctx, 12)); b.setMinimumHeight(Ui.dp(ctx, 38));
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { setSub(idx); } });
            subBtns[i] = b;
            // Width 0 with weight 1 makes the four buttons share the row equally.
            seg.addView(b, Ui.lp(0, Ui.dp(ctx,40), 1));
        }
        v.addView(seg, Ui.lp(-1, -2));

        scroll = new ScrollView(ctx);
        body = Ui.col(ctx);
        Ui.pad(body, ctx, 8, 4, 8, 6);
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area fill all the space between the segment row
        // and the input row.
        v.addView(scroll, Ui.lp(-1, 0, 1));

        // 底部输入条
        inputRow = Ui.row(ctx);
        Ui.pad(inputRow, ctx, 6, 3, 6, 5);
        input = Ui.input(ctx, "说点什么…");
        inputRow.addView(input, Ui.lp(0, Ui.dp(ctx,42), 1));
        Button send = Ui.btn(ctx, "发送");
        inputRow.addView(send, Ui.lp(Ui.dp(ctx,62), Ui.dp(ctx,42)));
        inputRow.setVisibility(View.GONE);
        v.addView(inputRow, Ui.lp(-1, -2));
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { sendChat(); } });

        // Must come last, because rebuild uses body, input and inputRow, which only exist after
        // the lines above.
        setSub(0);
        return v;
    }

    void setSub(int s) {
        sub = s;
        // Entering the DM tab through the buttons always clears the selected conversation, so the
        // thread list shows instead of the last chat.
        if (s == 1) { dmId = 0; dmName = ""; }
        for (int i = 0; i < subBtns.length; i++) subBtns[i].setTextColor(i == s ? Ui.ACCENT : Ui.DIM);
        rebuild();
    }

    /** 跳进指定玩家的私聊。 */
    void openDm(int id, String name) {
        getView();   // 确保 body 已构建
        // Sets sub directly instead of calling setSub(1), which would clear the dmId just
        // assigned. A null name becomes an empty string so the header and hint never read "null".
        sub = 1; dmId = id; dmName = name == null ? "" : name;
        for (int i = 0; i < subBtns.length; i++) subBtns[i].setTextColor(i == 1 ? Ui.ACCENT : Ui.DIM);
        // rebuild already starts loadChat; the extra refresh is dropped by the loadingChat guard
        // if that first request is still pending.
        rebuild(); refresh();
    }

    /**
     * Nulling every container first makes any pending callback that holds an old box fail its
     * identity check, so their in-flight flags are cleared for the new boxes to load. Resetting
     * hasAlliance forces the alliance skeleton to be rebuilt.
     */
    private void rebuild() {
        body.removeAllViews();
        chatBox = null; listBox = null; allianceBox = null; memberBox = null; diploBox = null;
        allianceName = null; giftStatus = null; giftMember = null; giftAmount = null; giftLog = null;
        memberSig = ""; hasAlliance = null;
        loadingChat = false; loadingThreads = false; loadingDiplomacy = false;
        input.setText("");
        // The input row shows for world chat, or for DM only when a conversation is open; for
        // example, sub 1 with dmId 0 hides it.
        inputRow.setVisibility(sub == 0 || (sub == 1 && dmId > 0) ? View.VISIBLE : View.GONE);

        if (sub == 0) {                       // 世界聊天
            // The new chatBox is empty, so the cursor restarts at 0 to fetch up to 60 recent
            // messages instead of only newer ones.
            sinceGlobal = 0;
            chatBox = Ui.col(ctx); body.addView(chatBox, Ui.lp(-1, -2));
            input.setHint("世界频道…");
            loadChat("global", chatBox);
        } else if (sub == 1) {
            if (dmId == 0) {                  // 私聊会话列表
                listBox = Ui.col(ctx); body.addView(listBox, Ui.lp(-1, -2));
                loadThreads();
            } else {
                LinearLayout head = Ui.row(ctx);
                Button back = Ui.btn(ctx, "← 返回");
                head.addView(back, Ui.lp(Ui.dp(ctx,66), Ui.dp(ctx,38)));
                head.addView(Ui.tv(ctx, "与 " + dmName + " 私聊", 13, Ui.ACCENT), Ui.lp(0, -2, 1));
                body.addView(head, Ui.lp(-1, -2));
                // Returns to the thread list by clearing the conversation while staying in the DM
                // sub-view.
                back.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { dmId = 0; dmName = ""; rebuild(); refresh(); } });
                sinceDm = 0;
                chatBox = Ui.col(ctx); body.addView(chatBox, Ui.lp(-1, -2));
                input.setHint("发给 " + dmName + "…");
                loadChat(dmChannel(), chatBox);
            }
        } else if (sub == 2) {                // 同盟
            allianceBox = Ui.col(ctx); body.addView(allianceBox, Ui.lp(-1, -2));
            loadAlliance();
        } else {                              // 金币赠送
            buildGift();
            loadGift();
        }
    }

    /**
     * Reload entry for the current sub-view. It does nothing before build has created body. Chat
     * views fetch only messages past the cursor and append them.
     */
    void refresh() {
        if (body == null) return;
        if (sub == 0) loadChat("global", chatBox);
        else if (sub == 1) { if (dmId > 0) loadChat(dmChannel(), chatBox); else loadThreads(); }
        else if (sub == 2) loadAlliance();
        else loadGift();
    }

    private String dmChannel() {
        // Returns null when no conversation is selected or the player's own id is still 0;
        // loadChat and sendChat then do nothing.
        if (dmId == 0 || act.myId == 0) return null;
        // Puts the smaller id first so both players derive the same channel; for example, myId 42
        // and dmId 7 both give "dm_7_42".
        return "dm_" + Math.min(act.myId, dmId) + "_" + Math.max(act.myId, dmId);
    }

    // ── 聊天 ────────────────────────────────────────────────────
    private void loadChat(final String channel, final LinearLayout to) {
        // Skips when there is no channel, no target box, or a chat request already pending.
        if (channel == null || to == null || loadingChat) return;
        loadingChat = true;
        // The cursor is chosen by the channel name: world chat uses sinceGlobal, any DM channel
        // uses sinceDm.
        final long since = "global".equals(channel) ? sinceGlobal : sinceDm;
        act.call("GET", "/api/chat?channel=" + channel + "&since_id=" + since + "&limit=60", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                // The view was rebuilt while the request was pending, so these messages belong to
                // a box that is no longer shown.
                if (to != chatBox) return;
                loadingChat = false;
                JSONArray items = r.optJSONArray("items");
                if (items == null) return;
                // Tracks the largest id in this batch; the cursor only moves forward through
                // Math.max. For example, cursor 100 with items 101 to 105 becomes 105, and an
                // empty batch leaves it unchanged.
                long maxId = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) continue;
                    appendMsg(to, m);
                    maxId = Math.max(maxId, m.optLong("id", 0));
                }
                if (maxId > 0) {
                    if (sub == 0) sinceGlobal = Math.max(sinceGlobal, maxId); else sinceDm = Math.max(sinceDm, maxId);
                }
                // Posted so the scroll runs after the new rows are laid out; it happens only when
                // something was appended.
                if (items.length() > 0) scroll.post(new Runnable() { public void run() { scroll.fullScroll(ScrollView.FOCUS_DOWN); } });
            }
            public void fail(String m) { if (to == chatBox) loadingChat = false; }
        });
    }

    private void appendMsg(LinearLayout to, JSONObject m) {
        String name = m.optString("player_name", "?");
        String content = m.optString("content", "");
        // A message counts as the player's own when its sender id equals act.myId, and own
        // messages are drawn in the accent color.
        boolean mine = m.optInt("player", 0) == act.myId;
        TextView tv = Ui.tv(ctx, name + "：" + content, 12, mine ? Ui.ACCENT : Ui.TEXT);
        tv.setPadding(0, Ui.dp(ctx,3), 0, Ui.dp(ctx,3));
        to.addView(tv, Ui.lp(-1, -2));
    }

    private void sendChat() {
        final String text = input.getText().toString().trim();
        // Whitespace-only input is ignored, because the text is trimmed first.
        if (text.length() == 0) return;
        String channel = sub == 0 ? "global" : dmChannel();
        if (channel == null) return;
        JSONObject o = new JSONObject();
        // Filling a new JSONObject with string keys is not expected to throw, so the exception is
        // ignored.
        try { o.put("content", text); o.put("channel", channel); } catch (Exception e) {}
        act.call("POST", "/api/chat", o, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                input.setText("");
                // Clears the field and then fetches messages past the cursor, which appends any
                // new messages to the current box.
                if (sub == 0) loadChat("global", chatBox); else loadChat(dmChannel(), chatBox);
            }
            public void fail(String m) { act.toast(m); }
        });
    }

    private void loadThreads() {
        // The box is captured so the reply can confirm that listBox still refers to it.
        final LinearLayout box = listBox;
        if (box == null || loadingThreads) return;
        loadingThreads = true;
        act.call("GET", "/api/chat/threads", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                loadingThreads = false;
                if (box != listBox) return;
                box.removeAllViews();
                JSONArray items = r.optJSONArray("items");
                // An empty or missing list shows a hint telling the player how to start a DM.
                if (items == null || items.length() == 0) { box.addView(Ui.hint(ctx, "还没有私聊。去榜单点玩家，或让对方先发消息。"), Ui.lp(-1, -2)); return; }
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject t = items.optJSONObject(i);
                    if (t == null) continue;
                    final int pid = t.optInt("player_id", 0);
                    final String pname = t.optString("player_name", "?");
                    LinearLayout c = Ui.card(ctx);
                    LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx,5);
                    box.addView(c, lp);
                    LinearLayout top = Ui.row(ctx);
                    top.addView(Ui.tv(ctx, pname, 13, Ui.TEXT), Ui.lp(0, -2, 1));
                    int unread = t.optInt("unread", 0);
                    // The red badge appears only when the thread has unread messages.
                    if (unread > 0) {
                        TextView b = Ui.tv(ctx, String.valueOf(unread), 11, 0xFFFFFFFF);
                        b.setBackground(Ui.round(0xFFD32F2F, Ui.dp(ctx,9)));
                        b.setPadding(Ui.dp(ctx,6),0,Ui.dp(ctx,6),0);
                        top.addView(b, Ui.lp(-2, -2));
                    }
                    c.addView(top, Ui.lp(-1, -2));
                    JSONObject last = t.optJSONObject("last");
                    c.addView(Ui.hint(ctx, last == null ? "暂无消息" : last.optString("content", "")), Ui.lp(-1, -2));
                    // Opening a thread stays in sub 1 and behaves like openDm with the thread's
                    // player id and name.
                    c.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { dmId = pid; dmName = pname; rebuild(); refresh(); } });
                }
            }
            public void fail(String m) { loadingThreads = false; }
        });
    }

    // ── 同盟 ────────────────────────────────────────────────────
    private void loadAlliance() {
        // Does nothing until rebuild has created allianceBox, or while an alliance request is
        // pending.
        if (allianceBox == null || loadingAlliance) return;
        loadingAlliance = true;
        act.call("GET", "/api/alliance/me", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                loadingAlliance = false;
                if (allianceBox == null) return;
                JSONObject a = r.optJSONObject("alliance");
                // Example: the first load has hasAlliance null, so it builds the skeleton. A later
                // refresh with the same alliance id skips rebuilding, which keeps typed text and
                // only updates members and diplomacy. A switch from id 3 to id 5 rebuilds.
                boolean has = a != null;
                // 只在有无同盟/同盟切换时才重建骨架
                if (hasAlliance == null || hasAlliance.booleanValue() != has
                        || (has && allianceId != a.optInt("id", 0))) {
                    hasAlliance = has;
                    allianceId = has ? a.optInt("id", 0) : 0;
                    buildAllianceBox(has, a);
                }
                // Members and diplomacy reload on every call; without an alliance, the list of
                // alliances to join reloads instead.
                if (has) {
                    updateMembers(r.optJSONArray("members"));
                    loadDiplomacy();
                } else loadAllianceList();
            }
            public void fail(String m) { loadingAlliance = false; }
        });
    }

    private void buildAllianceBox(boolean has, JSONObject a) {
        // Clears everything, including the member and diplomacy boxes, before drawing the skeleton
        // for the current state.
        allianceBox.removeAllViews();
        if (!has) {
            allianceBox.addView(Ui.title(ctx, "尚未加入同盟"), Ui.lp(-1, -2));
            allianceBox.addView(Ui.hint(ctx, "加入同盟后可结盟、宣战、互相赠送金币。"), Ui.lp(-1, -2));
            LinearLayout r = Ui.row(ctx);
            allianceName = Ui.input(ctx, "同盟名称（2-12字）");
            r.addView(allianceName, Ui.lp(0, Ui.dp(ctx,42), 1));
            Button create = Ui.btn(ctx, "创建");
            r.addView(create, Ui.lp(Ui.dp(ctx,62), Ui.dp(ctx,42)));
            LinearLayout.LayoutParams rp = Ui.lp(-1, -2); rp.topMargin = Ui.dp(ctx,6);
            allianceBox.addView(r, rp);
            create.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { createAlliance(); } });
            allianceBox.addView(Ui.title(ctx, "同盟列表"), Ui.lp(-1, -2));
            // Reassigns listBox to the new list column, which makes replies aimed at the previous
            // list stale.
            listBox = Ui.col(ctx); allianceBox.addView(listBox, Ui.lp(-1, -2));
            loadAllianceList();
            return;
        }
        LinearLayout h = Ui.row(ctx);
        h.addView(Ui.tv(ctx, "「" + a.optString("name", "") + "」", 14, Ui.ACCENT), Ui.lp(0, -2, 1));
        String role = a.optString("role", "");
        // Any role other than "owner" is shown as an ordinary member.
        h.addView(Ui.tv(ctx, "owner".equals(role) ? "盟主" : "成员", 11, Ui.YELLOW), Ui.lp(-2, -2));
        allianceBox.addView(h, Ui.lp(-1, -2));
        Button leave = Ui.btn(ctx, "退出同盟");
        leave.setTextSize(Ui.sp(ctx, 11));
        LinearLayout.LayoutParams lv = Ui.lp(-1, Ui.dp(ctx,38)); lv.topMargin = Ui.dp(ctx,4);
        allianceBox.addView(leave, lv);
        leave.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            // Leaving requires confirmation; the cancel button passes a null listener, so it only
            // dismisses the dialog.
            new AlertDialog.Builder(ctx).setMessage("确定退出同盟？").setNegativeButton("取消", null).setPositiveButton("退出", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { leaveAlliance(); } }).show();
        } });

        allianceBox.addView(Ui.title(ctx, "成员"), Ui.lp(-1, -2));
        // memberBox and diploBox exist only in this with-alliance skeleton; updateMembers and
        // loadDiplomacy return early when they are null.
        memberBox = Ui.col(ctx); allianceBox.addView(memberBox, Ui.lp(-1, -2));

        allianceBox.addView(Ui.title(ctx, "外交关系"), Ui.lp(-1, -2));
        allianceBox.addView(Ui.hint(ctx, "只有盟主可以发起结盟 / 宣战 / 中立。"), Ui.lp(-1, -2));
        diploBox = Ui.col(ctx); allianceBox.addView(diploBox, Ui.lp(-1, -2));
    }

    private void updateMembers(JSONArray members) {
        // A missing members array leaves the box empty after clearing. A member is shown online
        // only when online equals 1, and the player's own row is green.
        if (memberBox == null) return;
        memberBox.removeAllViews();
        if (members == null) return;
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role", "");
            boolean online = m.optInt("online", 0) == 1;
            String line = m.optString("name", "?") + ("owner".equals(role) ? "（盟主）" : "") + (online ? "  ·  在线" : "  ·  离线");
            TextView tv = Ui.tv(ctx, line, 12, m.optInt("player_id", 0) == act.myId ? Ui.GREEN : Ui.TEXT);
            memberBox.addView(tv, Ui.lp(-1, -2));
        }
    }

    private void createAlliance() {
        if (allianceName == null) return;
        final String n = allianceName.getText().toString().trim();
        // The 2-12 rule counts Java chars of the trimmed name. For example, "A" is rejected with a
        // toast and no request is sent.
        if (n.length() < 2 || n.length() > 12) { act.toast("同盟名称需 2-12 字"); return; }
        JSONObject o = new JSONObject();
        try { o.put("name", n); } catch (Exception e) {}
        act.call("POST", "/api/alliance/create", o, new MainActivity.Callback() {
            // Resetting hasAlliance to null forces loadAlliance to redraw the with-alliance
            // skeleton, and act.refreshNow updates the rest of the app.
            public void ok(JSONObject r) { act.toast("同盟创建成功"); hasAlliance = null; loadAlliance(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    private void leaveAlliance() {
        act.call("POST", "/api/alliance/leave", new JSONObject(), new MainActivity.Callback() {
            // Same reset as after creating, so the view switches back to the create-and-join
            // skeleton.
            public void ok(JSONObject r) { act.toast("已退出同盟"); hasAlliance = null; loadAlliance(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    private void loadAllianceList() {
        if (listBox == null) return;
        // The box is captured so a reply arriving after another skeleton rebuild is dropped; a
        // failure leaves the list as it is.
        final LinearLayout box = listBox;
        act.call("GET", "/api/alliances", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                if (box != listBox) return;
                box.removeAllViews();
                JSONArray items = r.optJSONArray("items");
                // An empty or missing list shows a hint that invites the player to create an
                // alliance.
                if (items == null || items.length() == 0) { box.addView(Ui.hint(ctx, "还没有同盟，创建一个吧。"), Ui.lp(-1, -2)); return; }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject a = items.optJSONObject(i);
                    if (a == null) continue;
                    // Each row's join button captures its own alliance id.
                    final int aid = a.optInt("id", 0);
                    LinearLayout c = Ui.card(ctx);
                    LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx,4);
                    box.addView(c, lp);
                    LinearLayout row = Ui.row(ctx);
                    row.addView(Ui.tv(ctx, a.optString("name", "?"), 13, Ui.TEXT), Ui.lp(0, -2, 1));
                    row.addView(Ui.tv(ctx, a.optInt("members", 0) + " 人", 11, Ui.DIM), Ui.lp(-2, -2));
                    Button join = Ui.btn(ctx, "加入");
                    join.setTextSize(Ui.sp(ctx, 11));
                    row.addView(join, Ui.lp(Ui.dp(ctx,56), Ui.dp(ctx,34)));
                    c.addView(row, Ui.lp(-1, -2));
                    join.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { joinAlliance(aid); } });
                }
            }
            public void fail(String m) {}
        });
    }

    private void joinAlliance(int id) {
        JSONObject o = new JSONObject();
        try { o.put("id", id); } catch (Exception e) {}
        act.call("POST", "/api/alliance/join", o, new MainActivity.Callback() {
            // A successful join resets hasAlliance to null, which redraws the skeleton, and asks
            // the app to refresh.
            public void ok(JSONObject r) { act.toast("已加入同盟"); hasAlliance = null; loadAlliance(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    // ── 外交关系 ────────────────────────────────────────────────
    private void loadDiplomacy() {
        final LinearLayout box = diploBox;
        // Uses the same stale-container and in-flight guard pattern as the chat loader.
        if (box == null || loadingDiplomacy) return;
        loadingDiplomacy = true;
        act.call("GET", "/api/alliance/diplomacy", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                loadingDiplomacy = false;
                if (box != diploBox) return;
                box.removeAllViews();
                JSONArray items = r.optJSONArray("items");
                if (items == null) return;
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject a = items.optJSONObject(i);
                    if (a == null) continue;
                    String rel = a.optString("relation", "none");
                    if ("self".equals(rel)) continue;   // 跳过自己的同盟
                    // The target alliance id is captured for the button listeners below.
                    final int targetId = a.optInt("id", 0);
                    LinearLayout c = Ui.col(ctx);
                    c.setBackground(Ui.round(Ui.CARD, Ui.dp(ctx,8)));
                    Ui.pad(c, ctx, 8, 5, 8, 5);
                    LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.bottomMargin = Ui.dp(ctx,4);
                    box.addView(c, lp);

                    LinearLayout t = Ui.row(ctx);
                    t.addView(Ui.tv(ctx, a.optString("name", "?"), 12, Ui.TEXT), Ui.lp(0, -2, 1));
                    t.addView(Ui.tv(ctx, relationName(rel), 11, relationColor(rel)), Ui.lp(-2, -2));
                    c.addView(t, Ui.lp(-1, -2));

                    // 按当前关系给出可用的操作按钮
                    LinearLayout b = Ui.row(ctx);
                    // Records whether any action button was added, so relations outside the listed
                    // cases show only their label.
                    boolean any = false;
                    // Neutral offers proposals: alliance or war, sent through the same propose
                    // endpoint with different action values.
                    if ("none".equals(rel)) {
                        // 中立：结盟 / 宣战
                        Button ally = Ui.btn(ctx, "结盟");
                        Button enemy = Ui.btn(ctx, "宣战");
                        b.addView(ally, Ui.lp(0, Ui.dp(ctx,34), 1));
                        b.addView(enemy, Ui.lp(0, Ui.dp(ctx,34), 1));
                        any = true;
                        ally.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploAction("/api/alliance/diplomacy/propose", targetId, "ally", true); } });
                        enemy.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploAction("/api/alliance/diplomacy/propose", targetId, "enemy", true); } });
                    } else if ("pending_in".equals(rel)) {
                        // 同意 / 拒绝
                        Button accept = Ui.btn(ctx, "接受结盟");
                        Button reject = Ui.btn(ctx, "拒绝");
                        b.addView(accept, Ui.lp(0, Ui.dp(ctx,34), 1));
                        b.addView(reject, Ui.lp(0, Ui.dp(ctx,34), 1));
                        any = true;
                        accept.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploRespond(targetId, true); } });
                        reject.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploRespond(targetId, false); } });
                    } else if ("pending_out".equals(rel)) {
                        // 我申请了，等待中
                        Button cancel = Ui.btn(ctx, "取消申请");
                        b.addView(cancel, Ui.lp(0, Ui.dp(ctx,34), 1));
                        any = true;
                        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploNeutral(targetId); } });
                    } else if ("ally".equals(rel) || "enemy".equals(rel)) {
                        // 已缔结：可回到中立
                        Button neu = Ui.btn(ctx, "恢复中立");
                        b.addView(neu, Ui.lp(0, Ui.dp(ctx,34), 1));
                        any = true;
                        neu.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { diploNeutral(targetId); } });
                    }
                    // The button row is attached only when a relation produced buttons.
                    if (any) c.addView(b, Ui.lp(-1, -2));
                }
            }
            public void fail(String m) { loadingDiplomacy = false; }
        });
    }

    /**
     * Any value not listed here, including "none", is labeled neutral.
     */
    private String relationName(String rel) {
        if ("ally".equals(rel)) return "盟友";
        if ("enemy".equals(rel)) return "敌对";
        if ("pending_in".equals(rel)) return "待我处理";
        if ("pending_out".equals(rel)) return "已申请";
        return "中立";
    }

    /**
     * Gives green for ally, red for enemy and yellow for requests waiting on the player; all other
     * relations, including pending_out, are dim.
     */
    private int relationColor(String rel) {
        if ("ally".equals(rel)) return Ui.GREEN;
        if ("enemy".equals(rel)) return Ui.RED;
        if ("pending_in".equals(rel)) return Ui.YELLOW;
        return Ui.DIM;
    }

    /**
     * includeAction decides whether the action field is sent; both shown callers pass true with
     * "ally" or "enemy".
     */
    private void diploAction(String endpoint, int targetId, String action, boolean includeAction) {
        JSONObject o = new JSONObject();
        try {
            o.put("target_id", targetId);
            if (includeAction) o.put("action", action);
        } catch (Exception e) {}
        act.call("POST", endpoint, o, new MainActivity.Callback() {
            // Shows the server's msg text, or a default when msg is absent, then reloads relations
            // and refreshes the app.
            public void ok(JSONObject r) { act.toast(r.optString("msg", "已提交")); loadDiplomacy(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    private void diploRespond(int targetId, boolean accept) {
        JSONObject o = new JSONObject();
        // accept true accepts the incoming alliance request and false rejects it.
        try { o.put("target_id", targetId); o.put("accept", accept); } catch (Exception e) {}
        act.call("POST", "/api/alliance/diplomacy/respond", o, new MainActivity.Callback() {
            public void ok(JSONObject r) { act.toast(r.optString("msg", "已处理")); loadDiplomacy(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    /**
     * Shared by "cancel request" and "revert to neutral", and sends only the target id.
     */
    private void diploNeutral(int targetId) {
        JSONObject o = new JSONObject();
        try { o.put("target_id", targetId); } catch (Exception e) {}
        act.call("POST", "/api/alliance/diplomacy/neutral", o, new MainActivity.Callback() {
            public void ok(JSONObject r) { act.toast(r.optString("msg", "已更新")); loadDiplomacy(); act.refreshNow(); }
            public void fail(String m) { act.toast(m); }
        });
    }

    // ── 金币赠送 ────────────────────────────────────────────────
    private void buildGift() {
        // Builds the gift view: a status text, a recipient name field with a send button, an
        // amount field and the gift log. loadGift fills it afterward.
        giftStatus = Ui.tv(ctx, "加载中…", 12, Ui.TEXT);
        body.addView(giftStatus, Ui.lp(-1, -2));

        LinearLayout r1 = Ui.row(ctx);
        giftMember = Ui.input(ctx, "对方用户名");
        r1.addView(giftMember, Ui.lp(0, Ui.dp(ctx,42), 1));
        Button send = Ui.btn(ctx, "赠送");
        r1.addView(send, Ui.lp(Ui.dp(ctx,62), Ui.dp(ctx,42)));
        LinearLayout.LayoutParams rp = Ui.lp(-1, -2); rp.topMargin = Ui.dp(ctx,6);
        body.addView(r1, rp);

        giftAmount = Ui.input(ctx, "数量 10-5000");
        // Restricts the keyboard to digits; sendGift still guards the parse because the field can
        // be empty.
        giftAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        giftAmount.setText("100");
        LinearLayout.LayoutParams ap = Ui.lp(-1, Ui.dp(ctx,42)); ap.topMargin = Ui.dp(ctx,6);
        body.addView(giftAmount, ap);

        body.addView(Ui.title(ctx, "赠送记录"), Ui.lp(-1, -2));
        giftLog = Ui.col(ctx); body.addView(giftLog, Ui.lp(-1, -2));

        send.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { sendGift(); } });
    }

    private void loadGift() {
        // giftStatus is non-null only while the gift view is built, so other sub-views skip this
        // load.
        if (giftStatus == null || loadingGift) return;
        loadingGift = true;
        act.call("GET", "/api/gift/status", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                loadingGift = false;
                if (giftStatus == null) return;
                StringBuilder sb = new StringBuilder();
                sb.append("我的金币 ").append(r.optInt("coins", 0))
                  .append("\n今日送出 ").append(r.optInt("out_today", 0)).append("/").append(r.optInt("daily_out_limit", 0))
                  .append("  ·  收到 ").append(r.optInt("in_today", 0))
                  .append("\n单次可送 ").append(r.optInt("min", 0)).append("-").append(r.optInt("max", 0));
                boolean can = r.optBoolean("can_gift", false);
                // Shown whenever the server reports can_gift false; missing fields read as 0, and
                // a missing can_gift counts as false.
                if (!can) sb.append("\n账号需注册满 8 小时才能赠送");
                giftStatus.setText(sb.toString());
                // The log loads only after the status request succeeds, so a status failure leaves
                // the old log in place.
                loadGiftLog();
            }
            public void fail(String m) { loadingGift = false; }
        });
    }

    private void loadGiftLog() {
        if (giftLog == null) return;
        final LinearLayout box = giftLog;
        act.call("GET", "/api/gift/log?limit=20", null, new MainActivity.Callback() {
            public void ok(JSONObject r) {
                // Dropped if rebuild has replaced giftLog while the request was pending.
                if (box != giftLog) return;
                box.removeAllViews();
                JSONArray items = r.optJSONArray("items");
                if (items == null || items.length() == 0) { box.addView(Ui.hint(ctx, "暂无赠送记录"), Ui.lp(-1, -2)); return; }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject g = items.optJSONObject(i);
                    if (g == null) continue;
                    // Only "out" counts as sent; any other direction is shown as received, with
                    // the sender's name.
                    boolean out = "out".equals(g.optString("direction", ""));
                    String line = (out ? "送出 " : "收到 ") + g.optInt("amount", 0) + " 金币  "
                            + (out ? g.optString("to_name", "") : g.optString("from_name", ""));
                    int color = out ? Ui.YELLOW : Ui.GREEN;
                    box.addView(Ui.tv(ctx, line, 12, color), Ui.lp(-1, -2));
                }
            }
            public void fail(String m) {}
        });
    }

    private void sendGift() {
        // An empty name, or a gift view that has not been built, stops with a toast before any
        // request.
        String name = giftMember == null ? "" : giftMember.getText().toString().trim();
        if (name.length() == 0) { act.toast("请输入对方用户名"); return; }
        int amount;
        // Empty or non-numeric text fails the parse and shows a toast. The parsed amount is sent
        // unchanged; the 10-5000 range in the hint is not checked here.
        try { amount = Integer.parseInt(giftAmount.getText().toString().trim()); }
        catch (Exception e) { act.toast("请输入数量"); return; }
        JSONObject o = new JSONObject();
        try { o.put("to_name", name); o.put("amount", amount); } catch (Exception e) {}
        act.call("POST", "/api/gift", o, new MainActivity.Callback() {
            // The toast uses the amount from the server reply, then both the app and the gift
            // status reload.
            public void ok(JSONObject r) { act.toast("已赠送 " + r.optInt("amount", 0) + " 金币"); act.refreshNow(); loadGift(); }
            public void fail(String m) { act.toast(m); }
        });
    }
}
