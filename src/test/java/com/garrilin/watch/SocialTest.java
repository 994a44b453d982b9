package com.garrilin.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

/** Rank, world chat, direct messages, alliances, diplomacy and gifts. */
public class SocialTest extends Screens {
    static void say(String name, String channel, String text) throws Exception {
        as(name, "POST /api/chat", new JSONObject().put("channel", channel).put("content", text));
    }

    static String dm(String a, String b) {
        int x = server.byName(a).id, y = server.byName(b).id;
        return "dm_" + Math.min(x, y) + "_" + Math.max(x, y);
    }

    static int alliance(String owner, String name) throws Exception {
        return as(owner, "POST /api/alliance/create", new JSONObject().put("name", name)).getInt("id");
    }

    @Test public void rankListsPlayersAndARowOpensADm() throws Exception {
        String rich = unique("rich"), n = unique("rk");
        user(rich);
        TerritoryTest.buy(rich, 80, 80, 6, "大城");
        startAs(n);
        click("榜单");
        waitText(rich);
        assertTrue(shows("36 格"));
        assertTrue(shows("在线玩家（5分钟内）"));
        ((View) view(rich).getParent().getParent()).performClick(); // the leaderboard card
        Host.run(100);
        assertTrue(shows("与 " + rich + " 私聊"));
    }

    @Test public void worldChatReadsAndSends() throws Exception {
        String other = unique("chat"), n = unique("me");
        user(other);
        say(other, "global", "大家好");
        startAs(n);
        click("社交");
        waitText(other + "：大家好");
        type("世界频道…", "你好");
        click("发送");
        waitText(n + "：你好");
        assertEquals("你好", server.chat.get(server.chat.size() - 1).content);
    }

    @Test public void directMessagesThreadOpenAndSend() throws Exception {
        String other = unique("pen"), n = unique("dm");
        user(other);
        startAs(n);
        say(other, dm(n, other), "在吗");
        click("社交");
        click("私聊");
        waitText(other);
        assertTrue(shows("在吗"));
        assertTrue(view("1") != null); // unread badge
        ((View) view(other).getParent().getParent()).performClick();
        waitText(other + "：在吗");
        type("发给 " + other + "…", "在");
        click("发送");
        waitText(n + "：在");
        assertEquals(dm(n, other), server.chat.get(server.chat.size() - 1).channel);
        click("← 返回");
        waitText("在");
    }

    @Test public void allianceCreateLeaveListAndJoin() throws Exception {
        String n = unique("al"), boss = unique("boss"), mine = unique("盟"), theirs = unique("北");
        user(boss);
        startAs(n);
        click("社交");
        click("同盟");
        waitText("尚未加入同盟");
        type("同盟名称（2-12字）", "A");
        click("创建");
        waitToast("同盟名称需 2-12 字");
        type("同盟名称（2-12字）", mine);
        click("创建");
        waitToast("同盟创建成功");
        waitText("「" + mine + "」");
        assertTrue(shows(n + "（盟主）  ·  在线"));
        click("退出同盟");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitToast("已退出同盟");
        waitText("尚未加入同盟");

        alliance(boss, theirs);
        click("私聊");
        click("同盟");
        waitText(theirs);
        ((ViewGroup) view(theirs).getParent()).getChildAt(2).performClick(); // its 加入
        waitToast("已加入同盟");
        waitText("「" + theirs + "」");
        assertTrue(shows("成员"));
        assertEquals(2, server.alliance(server.byName(n).alliance).members.size());
    }

    @Test public void diplomacyProposeRespondAndNeutral() throws Exception {
        String n = unique("dp"), b = unique("dpb"), c = unique("dpc");
        user(b); user(c);
        startAs(n);
        int mine = alliance(n, unique("甲")), bid = alliance(b, unique("乙")), cid = alliance(c, unique("丙"));
        as(c, "POST /api/alliance/diplomacy/propose", new JSONObject().put("target_id", mine).put("action", "ally"));
        click("社交");
        click("同盟");
        waitText("待我处理");
        click("接受结盟");
        waitToast("已与「" + server.alliance(cid).name + "」结盟");
        waitText("盟友");
        click("恢复中立");
        waitToast("已与「" + server.alliance(cid).name + "」恢复中立");
        waitFor(() -> !shows("盟友"));
        click("结盟");
        waitToast("已向「" + server.alliance(bid).name + "」发出结盟申请");
        waitText("已申请");
        click("取消申请");
        waitToast("已与「" + server.alliance(bid).name + "」恢复中立");
        as(b, "POST /api/alliance/diplomacy/propose", new JSONObject().put("target_id", mine).put("action", "ally"));
        click("私聊");
        click("同盟");
        waitText("待我处理");
        click("拒绝");
        waitToast("已拒绝结盟申请");
    }

    void sendGift() throws Exception {
        ((ViewGroup) view("对方用户名").getParent()).getChildAt(1).performClick(); // 赠送 beside the name
        Host.run(60);
    }

    @Test public void giftsStatusSendAndLog() throws Exception {
        String friend = unique("fr"), n = unique("gv");
        user(friend);
        startAs(n);
        click("社交");
        click("赠送");
        waitText("账号需注册满 8 小时才能赠送");
        assertTrue(shows("暂无赠送记录"));
        sendGift();
        waitToast("请输入对方用户名");
        type("对方用户名", friend);
        sendGift();
        waitToast("账号需注册满 8 小时才能赠送");
        server.skew += 9 * 3600;
        type("数量 10-5000", "5");
        sendGift();
        waitToast("单次可送 10-5000 金币");
        type("数量 10-5000", "100");
        sendGift();
        waitToast("已赠送 100 金币");
        waitText("送出 100 金币  " + friend);
        assertTrue(shows("我的金币 900"));
        assertTrue(shows("今日送出 100/10000"));
        assertEquals(1100, server.byName(friend).coins);
    }
}
