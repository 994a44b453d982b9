package com.garrilin.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

/** Header and world poll, income, barracks, the map, plots and marches. */
public class TerritoryTest extends Screens {
    static int buy(String name, int x, int y, int size, String plot) throws Exception {
        return as(name, "POST /api/plots/buy", new JSONObject().put("x", x).put("y", y).put("size", size)
            .put("name", plot)).getInt("plot_id");
    }

    @Test public void headerFollowsTheWorldPoll() throws Exception {
        String n = unique("hdr");
        startAs(n);
        assertTrue(shows("兵 20/50  ·  待收 0  ·  地 0"));
        synchronized (server) { server.byName(n).coins = 777; }
        waitText(n + "  ·  金币 777");
        assertTrue(shows("金币 777  ·  领地 0/1000 格"));
    }

    @Test public void collectIncomeWithAndWithoutPendingCoins() throws Exception {
        String n = unique("inc");
        startAs(n);
        click("收金币");
        waitToast("暂无可收取金币");
        buy(n, 0, 0, 2, "家园");
        server.skew += 600; // 4 cells at level 1 earn 4 a minute
        click("收金币");
        waitToast("收取 40 金币");
        waitText(n + "  ·  金币 940");
    }

    @Test public void barracksRecruitUpToCapacityAndUpgrade() throws Exception {
        String n = unique("bar");
        startAs(n);
        click("兵营");
        click("招 募");
        waitToast("招募完成，现有 30 兵");
        type("数量", "0");
        click("招 募");
        waitToast("数量至少 1");
        type("数量", "100");
        click("招 募");
        waitToast("招募完成，现有 50 兵");
        click("招 募");
        waitToast("兵营已满，请先升级兵营");
        click("升级兵营");
        waitToast("兵营升级到 2 级");
        waitText("士兵 50/100  ·  兵营 2 级");
        assertTrue(shows("升级兵营需 400 金币  ·  可容纳 150 兵"));
        click("收取金币");
        waitToast("暂无可收取金币");
    }

    @Test public void mapTapSelectsDragPansZoomsAndMeCenters() throws Exception {
        String n = unique("map");
        startAs(n);
        buy(n, 40, 40, 2, "远方");
        Host.run(1200);
        MapView m = find(root(), MapView.class, null);
        tapCell(5, 5);
        assertTrue(shows("已选 (5, 5) 空地 · 2x2 需 100 币"));
        touch(m, MotionEvent.ACTION_DOWN, 100, 100);
        touch(m, MotionEvent.ACTION_MOVE, 70, 70);
        touch(m, MotionEvent.ACTION_MOVE, 40, 40);
        touch(m, MotionEvent.ACTION_UP, 40, 40);
        assertEquals(5, m.getSelX());
        tap(m, 6, 6);
        assertEquals(5, m.getSelX()); // (6 + 60) / 12 after the pan of 60 px
        click("＋");
        tap(m, 6, 6);
        assertFalse(m.getSelX() == 5);
        click("我");
        tap(m, m.getWidth() / 2f, m.getHeight() / 2f);
        Host.run(60);
        assertTrue(shows("主人：" + n + "（我）"));
        assertTrue(shows("坐标：(40, 40)  占地 2x2"));
    }

    @Test public void buyAtTheSelectedCell() throws Exception {
        String n = unique("buy");
        startAs(n);
        click("购买");
        waitToast("先在地图上点一个位置");
        tapCell(3, 3);
        type("地块名", "A");
        click("购买");
        waitToast("购买成功：基地");
        waitText("金币 900");
        find(root(), Spinner.class, null).setSelection(1);
        tapCell(2, 2);
        assertTrue(shows("已选 (2, 2) 空地 · 4x4 需 300 币"));
        click("购买");
        waitToast("与已有地块重叠");
    }

    @Test public void plotDialogRenamesUpgradesToFiveAndPlacesWeapons() throws Exception {
        String n = unique("plt");
        startAs(n);
        int id = buy(n, 10, 10, 2, "老家");
        Host.run(1200);
        tapCell(10, 10);
        click("改名");
        type("新名称（2-10字）", "X");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitToast("名字需要 2-10 个字");
        tapCell(10, 10);
        click("改名");
        type("新名称（2-10字）", "要塞");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitToast("已改名");
        assertEquals("要塞", server.land(id).name);

        tapCell(10, 10);
        click("升级");
        waitToast("升级成功");
        assertEquals(2, server.land(id).level);
        synchronized (server) { server.land(id).level = 5; }
        Host.run(1200);
        tapCell(10, 10);
        assertTrue(shows("等级 5  ·  HP"));
        click("升级");
        waitToast("已满级");

        tapCell(11, 11);
        click("武器布防");
        assertTrue(shows("埋设格子：(11, 11)"));
        click("炮塔 350");
        waitToast("布防成功：炮塔 (11, 11)");
        as(n, "POST /api/weapons/place", new JSONObject().put("plot_id", id).put("x", 10).put("y", 10).put("type", "mine"));
        as(n, "POST /api/weapons/place", new JSONObject().put("plot_id", id).put("x", 10).put("y", 11).put("type", "bomb"));
        Host.run(1200);
        tapCell(11, 10);
        assertTrue(shows("已布防 3 / 3"));
        assertTrue(shows(" · 地雷 (10, 10)"));
        click("武器布防");
        click("地雷 120");
        waitToast("每块地最多 3 个武器");
    }

    @Test public void marchChecksTroopsThenMarchesTabRetreatsAndShowsResults() throws Exception {
        String foe = unique("foe"), n = unique("atk");
        user(foe);
        int target = buy(foe, 60, 60, 2, "敌营");
        startAs(n);
        tapCell(60, 60);
        assertTrue(shows("我方兵力 20 · 侦察需 30 金币"));
        String[][] bad = {{"0", "兵力至少 1"}, {"600", "单次最多 500 兵"}, {"", "请输入兵力数量"}, {"30", "兵力不足，现有 20"}};
        for (String[] b : bad) {
            type("出兵数量", b[0]);
            click("抢夺");
            waitToast(b[1]);
        }
        closeDialogs();
        tapCell(60, 60);
        type("出兵数量", "5");
        click("抢夺");
        waitToast("军队已出发");
        tapCell(61, 61);
        type("出兵数量", "5");
        click("侦查");
        waitToast("军队已出发");
        assertEquals(970, server.byName(n).coins);

        click("行军");
        waitText("我 · 侦察");
        assertTrue(shows("目标：敌营  (60,60)"));
        server.skew += 10; // still on the way, so the way back takes 10 s
        find(root(), Button.class, "撤退").performClick();
        waitToast("已下令撤退");
        waitFor(() -> !find(root(), Button.class, "撤退").isEnabled());
        assertTrue(shows("返回中"));
        click("再打一次");
        waitToast("目标地块 #" + target);
        assertTrue(shows("购买"));

        server.skew += 300;
        click("行军");
        waitText("战报：掠夺 25 金币");
        assertTrue(shows("战报：已撤退"));
        assertTrue(shows("已结束"));
        Host.run(1500);
        assertEquals(20, server.byName(n).troops);
    }
}
