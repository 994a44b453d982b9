package com.garrilin.watch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a person would: MainActivity against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    static final GameServer server;
    static {
        try { server = new GameServer(0); } catch (Exception e) { throw new RuntimeException(e); }
        System.setProperty("garrilin.base", server.base());
    }
    private static int seq = 0;
    private ActivityController<MainActivity> ctl;

    /** The activity now on screen (recreate swaps it). */
    MainActivity act() { return ctl.get(); }

    static String unique(String prefix) { return prefix + (++seq) + System.nanoTime() % 1000; }

    /** Registers a player on the server and returns the token. */
    static String user(String name) throws Exception {
        synchronized (server) {
            return server.route("POST /api/register", null,
                new JSONObject().put("name", name).put("password", "secret"), Map.of()).getString("token");
        }
    }

    static JSONObject as(String name, String key, JSONObject body) throws Exception {
        synchronized (server) { return server.route(key, server.byName(name), body, Map.of()); }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("garrilin", 0);
    }

    MainActivity start() throws Exception {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(200);
        return act();
    }

    /** Starts the app with a new player's token saved, waits for the first world answer. */
    MainActivity startAs(String name) throws Exception {
        prefs().edit().putString("token", user(name)).commit();
        start();
        waitText(name + "  ·  金币");
        return act();
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.run(40);
        }
    }

    static final int CELL = 12; // px a cell at zoom 1 (mdpi, scale 1)

    static void touch(MapView m, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(MapView m, float x, float y) {
        touch(m, MotionEvent.ACTION_DOWN, x, y);
        touch(m, MotionEvent.ACTION_UP, x, y);
    }

    void tapCell(int x, int y) throws Exception {
        MapView m = find(act().getWindow().getDecorView(), MapView.class, null);
        tap(m, x * CELL + 6, y * CELL + 6);
        Host.run(60);
    }

    View root() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == act()
            ? d.getWindow().getDecorView() : act().getWindow().getDecorView();
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (text == null || v instanceof TextView && (Host.texts(v).contains(text)
                || text.equals(String.valueOf(((TextView) v).getHint())))))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    TextView view(String text) { return find(root(), TextView.class, text); }

    void click(String text) throws Exception {
        TextView v = view(text);
        assertTrue("no view " + text + " in " + Host.texts(root()), v != null);
        v.performClick();
        Host.run(60);
    }

    void type(String hint, String text) { view(hint).setText(text); }

    void dialogButton(int which) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.run(60);
    }

    boolean shows(String text) { return Host.texts(root()).stream().anyMatch(s -> s.contains(text)); }

    void waitText(String text) throws Exception {
        try { waitFor(() -> shows(text)); }
        catch (AssertionError e) { throw new AssertionError("no " + text + " in " + Host.texts(root())); }
    }

    void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    void closeDialogs() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) d.dismiss();
        shadowOf(act().getMainLooper()).idle();
    }
}
