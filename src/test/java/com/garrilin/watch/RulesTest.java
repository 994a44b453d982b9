package com.garrilin.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends Screens {
    @Test public void modelsMapTheServersKeys() throws Exception {
        March m = ModelsKt.parseMarch(new JSONObject("{\"id\":3,\"player\":7,\"target\":9,\"tx\":4}"));
        assertEquals(7, m.getPlayerId());
        assertEquals(9, m.getTargetId());
        assertEquals(4f, m.getTx(), 0);
        assertTrue(Float.isNaN(m.getFx()));
        assertEquals(1, m.getTargetLevel());
        Me me = ModelsKt.parseMe(new JSONObject("{\"id\":1}"));
        assertEquals(50, me.getCapacity());
        assertEquals(1, me.getBarracks());
        assertEquals(1, ModelsKt.parsePlot(new JSONObject(
            "{\"id\":1,\"owner_id\":2,\"x\":0,\"y\":0,\"size\":2,\"hp\":5,\"max_hp\":5}")).getLevel());
        try {
            ModelsKt.parseWeapon(new JSONObject("{\"id\":1,\"x\":0,\"y\":0}"));
            fail("a weapon without plot_id");
        } catch (org.json.JSONException expected) {}
    }

    @Test public void apiReportsTheServersDetailAndCode() throws Exception {
        Api.token = user(unique("api"));
        try {
            Api.post("/api/plots/buy", new JSONObject().put("x", 0).put("y", 0).put("size", 3).put("name", "地块"));
            fail("size 3 is refused");
        } catch (ApiException e) {
            assertEquals(400, e.code);
            assertEquals("地块大小只能是 2、4、6", e.getMessage());
        }
        Api.token = "";
        try { Api.get("/api/world"); fail("no token"); } catch (ApiException e) { assertEquals(401, e.code); }
    }

    @Test public void buyCutsALongNameAndATapFindsThePlotUnderAnyCell() throws Exception {
        String n = unique("cut");
        startAs(n);
        tapCell(20, 20);
        type("地块名", "一二三四五六七八九十十一");
        click("购买");
        waitToast("购买成功：一二三四五六七八九十");
        Host.run(1200);
        tapCell(21, 21);
        assertTrue(shows("坐标：(20, 20)  占地 2x2"));
        closeDialogs();
        MapView m = find(root(), MapView.class, null);
        touch(m, MotionEvent.ACTION_DOWN, 100, 100);
        touch(m, MotionEvent.ACTION_MOVE, 200, 200);
        touch(m, MotionEvent.ACTION_UP, 200, 200);
        tap(m, 10, 10);
        assertEquals(21, m.getSelX()); // off the world's edge: the selection stays
    }
}
