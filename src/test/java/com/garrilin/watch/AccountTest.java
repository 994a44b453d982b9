package com.garrilin.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, log in and out, settings, the update dialog and navigation. */
public class AccountTest extends Screens {
    @Test public void registerChecksTheFieldsThenSavesTheToken() throws Exception {
        start();
        String name = unique("reg");
        type("用户名", "a"); type("密码", "secret");
        click("注册新账号");
        assertTrue(shows("用户名至少 2 个字"));
        type("用户名", name); type("密码", "abc");
        click("注册新账号");
        assertTrue(shows("密码至少 4 位"));
        type("密码", "secret");
        click("注册新账号");
        waitText(name + "  ·  金币 1000");
        assertEquals(prefs().getString("token", ""), Api.token);
        assertTrue(server.byName(name) != null);
    }

    @Test public void loginShowsTheServersRefusalThenSucceedsAndTheTokenReopensMain() throws Exception {
        String name = unique("log");
        user(name);
        start();
        type("用户名", name); type("密码", "wrong");
        click("登 录");
        waitText("用户名或密码错误");
        type("密码", "secret");
        click("登 录");
        waitText(name + "  ·  金币");
        start();
        assertTrue(shows("退出"));
        waitText(name + "  ·  金币");
    }

    @Test public void logoutAsksFirstAndA401LogsOutToo() throws Exception {
        startAs(unique("out"));
        click("退出");
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shows("收金币"));
        click("退出");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("登 录"));
        assertEquals("", prefs().getString("token", ""));

        startAs(unique("lost"));
        synchronized (server) { server.tokens.clear(); }
        waitToast("登录已失效，请重新登录");
        assertTrue(shows("注册新账号"));
        assertFalse(prefs().contains("token"));
    }

    @Test public void settingsSaveAScaleTheLightThemeAndAuto() throws Exception {
        start();
        click("界面 / 按键大小");
        click("大");
        assertTrue(shows("当前：120%"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1.2f, prefs().getFloat("ui_scale", 0), 0.001);
        assertEquals(1.2f, Ui.scale, 0.001);

        click("界面 / 按键大小");
        click("浅色模式：关");
        assertTrue(prefs().getBoolean("light", false));
        assertTrue(Ui.light);
        start();
        assertTrue(Ui.light);

        click("界面 / 按键大小");
        assertTrue(shows("浅色模式：开"));
        dialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs().contains("ui_scale"));
        assertEquals(1f, Ui.scale, 0.001);
    }

    @Test public void savedScaleIsClamped() throws Exception {
        prefs().edit().putFloat("ui_scale", 3f).commit();
        start();
        assertEquals(1.4f, Ui.scale, 0.001);
    }

    @Test public void updateRequiredDialogShowsOnce() throws Exception {
        startAs(unique("old"));
        server.minVersion = "9.0.0";
        try {
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shows("需要更新"));
            assertTrue(shows("客户端版本过低，请更新到 9.0.0"));
            d.dismiss();
            Host.run(2500);
            assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(d.isShowing());
        } finally { server.minVersion = null; }
    }

    @Test public void backKeyAndLeftEdgeSwipeCloseTabsSwitch() throws Exception {
        startAs(unique("nav"));
        click("兵营");
        assertTrue(shows("招募士兵"));
        click("领地");
        assertTrue(shows("购买"));
        act().onBackPressed();
        assertTrue(act().isFinishing());

        start();
        long t = SystemClock.uptimeMillis();
        act().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        act().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 210, 0));
        assertFalse(act().isFinishing());
        act().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 4, 200, 0));
        act().dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_MOVE, 120, 210, 0));
        assertTrue(act().isFinishing());
    }
}
