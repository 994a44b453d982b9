/*
 * Runs the watch client's only screen. On start it reads the saved theme, UI scale and token from
 * preferences, then builds either a login form or the main layout inside one FrameLayout root.
 * Every server request goes through call(), which runs Api.call on a three-thread pool and posts
 * the outcome back to the main-thread Handler. There a 401 outside login or register forces
 * logout, and a 426 opens the update dialog. Once the main layout exists, poll() fetches
 * /api/world in a self-rescheduling loop guarded by the polling flag. onWorld stores me, plots and
 * marches, redraws the header and refreshes only the visible tab.
 */
package com.garrilin.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新原生版手表客户端：JSON 接口 + 原生控件。
 *
 * - 根布局是 FrameLayout，登录和主界面只切换 root 下面的内容。
 * - 所有网络请求走后台线程，结果投递回主线程再更新 UI。
 * - 五个页签常驻，只把当前页签放进 content，切页不重建控件。
 */
public class MainActivity extends Activity {

    /**
     * Shown under the login title and built into the download link of the update dialog.
     */
    static final String VERSION = "2.0.4";
    /**
     * Delay before the next poll after a successful fetch; a failed fetch waits 3000 ms instead,
     * and a poll that finds a request still running retries after 2000 ms.
     */
    static final int POLL_MS = 1000;

    /**
     * The content view set in onCreate; showLogin and showMain each clear it before adding their
     * own tree, so the two screens never coexist.
     */
    private FrameLayout root;
    private LinearLayout tabBar;
    /**
     * Holds only the active tab's view; switchTab detaches the old one and attaches the new one.
     */
    private FrameLayout content;
    private Button[] tabBtns;
    private TextView headerName, headerStats, loginStatus;
    private EditText loginName, loginPass;
    /**
     * Null while the login screen is shown; onResume, switchTab, openDm and onWorld test it to
     * know whether the main screen exists.
     */
    private Tab[] tabs;

    private SharedPreferences prefs;
    /**
     * Main-thread handler: toasts, request results and scheduled polls are all posted here, so the
     * callbacks that read and write the fields below run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Worker threads that run Api.call; onDestroy calls shutdownNow on it.
     */
    private final ExecutorService exec = Executors.newFixedThreadPool(3);

    /**
     * Latest player object from login or /api/world; it starts as an empty object, and onWorld and
     * logout also put an empty object here rather than null.
     */
    JSONObject me = new JSONObject();
    JSONArray plots = new JSONArray();
    JSONArray marches = new JSONArray();
    /**
     * Copied from me's "id"; 0 when the key is absent or after logout.
     */
    int myId = 0;

    /**
     * Index of the visible tab; onWorld refreshes only this tab.
     */
    private int tabIndex = 0;
    /**
     * Set first in onDestroy; posted result callbacks and poll check it, so results that arrive
     * after teardown are dropped.
     */
    private boolean destroyed = false;
    /**
     * True while a /api/world request is in flight; both poll callbacks clear it, and refreshNow
     * and onResume check it to avoid overlapping requests.
     */
    private boolean polling = false;
    /**
     * Counts consecutive poll failures; only the first failure in a streak shows a toast, so a
     * lost connection does not raise a message every three seconds.
     */
    private int failCount = 0;

    /**
     * One shared instance, so removeCallbacks(pollRunnable) can cancel a pending poll before
     * another is scheduled.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() { poll(); }
    };

    // ---------- 回调接口 ----------

    static interface Callback {
        void ok(JSONObject data);
        void fail(String msg);
    }

    // ---------- 生命周期 ----------

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("garrilin", MODE_PRIVATE);
        boolean light = prefs.getBoolean("light", false);
        // Ui.applyTheme sets Ui.light and the palette, which setTheme and the window background
        // read next; it must run before any view is built, because the layouts read Ui colours.
        Ui.applyTheme(light);
        setTheme(Ui.light ? android.R.style.Theme_Material_Light_NoActionBar
                          : android.R.style.Theme_Material_NoActionBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));

        // An empty token means logged out; the branch below checks it to choose the first screen.
        Api.token = prefs.getString("token", "");

        // 没有保存过的 UI scale 时按屏幕宽度自动选择。
        float saved = prefs.getFloat("ui_scale", 0f);
        // A saved value of 0 means no scale was stored, for example after the Auto button removed
        // it. A stored value is clamped to 0.6–1.4.
        Ui.scale = saved > 0 ? clampScale(saved) : autoScale();

        root = new FrameLayout(this);
        setContentView(root);

        // With a stored token the main screen is shown and the world is fetched at once; if the
        // server rejects the token, call() turns the 401 into a logout.
        if (Api.token != null && Api.token.length() > 0) {
            showMain();
            refreshNow();
        } else {
            showLogin();
        }
    }

    @Override public void onBackPressed() {
        // 返回键直接退出应用。
        finish();
    }

    /**
     * isScreenRound is only called from API 23, so older devices count as square. Callers use the
     * result to add extra padding.
     */
    boolean isRound() {
        return Build.VERSION.SDK_INT >= 23 &&
                getResources().getConfiguration().isScreenRound();
    }

    private float swStartX, swStartY;
    private boolean swTracking;

    /**
     * Sees every touch before child views, so the edge swipe works over any view. A gesture is
     * tracked only if it starts within the larger of 24dp or 12% of screen width from the left
     * edge. It closes the activity once it moves more than 48dp right while vertical drift stays
     * under 0.8 of that distance; for example, dx of 60dp allows dy up to 48dp. All events still
     * reach the children unless the swipe fires.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swStartX = ev.getX();
                swStartY = ev.getY();
                float edge = Math.max(Ui.dp(this, 24), getResources().getDisplayMetrics().widthPixels * 0.12f);
                swTracking = swStartX < edge;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swTracking) {
                    float dx = ev.getX() - swStartX;
                    float dy = Math.abs(ev.getY() - swStartY);
                    if (dx > Ui.dp(this, 48) && dy < dx * 0.8f) {
                        // 从左边缘右滑：关闭页面。
                        swTracking = false;
                        finish();
                        // Consumes this move so the view under the finger does not also act on it.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swTracking = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Divides screen width in pixels by density to get dp: below 240dp gives 0.8, below 300dp
     * gives 0.9, otherwise 1. For example, 320px at density 1.5 is about 213dp, which gives 0.8.
     */
    private float autoScale() {
        float minDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        if (minDp < 240) return 0.8f;
        if (minDp < 300) return 0.9f;
        return 1f;
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts the loop that onPause cancelled, but only when the main screen exists and no
        // request is in flight; a request in flight reschedules the loop from its own callback.
        if (tabs != null && !polling) refreshNow();
    }

    @Override protected void onPause() {
        super.onPause();
        // Cancels only the queued poll; a request already running still reaches its callback.
        ui.removeCallbacks(pollRunnable);
    }

    @Override protected void onDestroy() {
        // Set before the queue is cleared, so a result a worker posts afterwards is ignored.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        exec.shutdownNow();
        super.onDestroy();
    }

    // ---------- 工具 ----------

    void toast(final String msg) {
        // Posted to the handler, so callers on any thread can use it.
        ui.post(new Runnable() { @Override public void run() {
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        }});
    }

    /**
     * Runs Api.call on the pool and hands the outcome to cb on the main thread. Errors are sorted
     * before cb.fail is called: a 401 logs out and a 426 shows the update dialog, and in both
     * cases cb.fail is skipped. Any other error passes its message, or a generic network-error
     * text when the message is null.
     */
    void call(final String method, final String path, final JSONObject body, final Callback cb) {
        exec.submit(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject data = Api.call(method, path, body);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (!destroyed) cb.ok(data);
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (destroyed) return;
                            String msg = e.getMessage() == null ? "网络错误" : e.getMessage();
                            if (e instanceof ApiException) {
                                ApiException ae = (ApiException) e;
                                // Login and register are left out, so a 401 from them reaches
                                // cb.fail and shows in loginStatus instead of logging out.
                                if (ae.code == 401 && !path.equals("/api/login") && !path.equals("/api/register")) {
                                    toast("登录已失效，请重新登录");
                                    logout();
                                    return;
                                }
                                if (ae.code == 426) {
                                    showUpdateDialog(msg);
                                    return;
                                }
                            }
                            cb.fail(msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Falls back to the literal "android" when ANDROID_ID is null or the lookup throws, so the
     * auth body always carries a device_id.
     */
    private String deviceId() {
        try {
            String v = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            return v == null ? "android" : v;
        } catch (Exception e) {
            return "android";
        }
    }

    // ---------- 登录 ----------

    private void showLogin() {
        root.removeAllViews();
        // Marks the main screen as gone, so onResume stops polling and switchTab and openDm do
        // nothing.
        tabs = null;

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        // Wider side padding on round screens keeps the fields inside the circle.
        int pad = isRound() ? 28 : 20;
        col.setPadding(Ui.dp(this, pad), Ui.dp(this, 24), Ui.dp(this, pad), Ui.dp(this, 20));
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = Ui.tv(this, "方块战争", 26, Ui.ACCENT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        col.addView(title, Ui.lp(-1, -2));

        TextView sub = Ui.tv(this, "全新原生客户端 v" + VERSION, 11, Ui.DIM);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub, Ui.lp(-1, -2));

        // Empty TextViews with a fixed height act as vertical spacers in this column.
        col.addView(Ui.tv(this, "", 12, Ui.DIM), Ui.lp(1, Ui.dp(this, 18)));

        loginName = Ui.input(this, "用户名");
        loginName.setInputType(InputType.TYPE_CLASS_TEXT);
        col.addView(loginName, Ui.lp(-1, Ui.dp(this, 44)));

        col.addView(Ui.tv(this, "", 12, Ui.DIM), Ui.lp(1, Ui.dp(this, 8)));

        loginPass = Ui.input(this, "密码");
        loginPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(loginPass, Ui.lp(-1, Ui.dp(this, 44)));

        loginStatus = Ui.tv(this, "", 12, Ui.RED);
        loginStatus.setGravity(Gravity.CENTER);
        col.addView(loginStatus, Ui.lp(-1, Ui.dp(this, 26)));

        Button login = Ui.btn(this, "登 录");
        login.setTextSize(Ui.sp(this, 15));
        login.setBackground(Ui.round(0xFF1E88E5, Ui.dp(this, 10)));
        login.setTextColor(0xFFFFFFFF);
        col.addView(login, Ui.lp(-1, Ui.dp(this, 46)));

        col.addView(Ui.tv(this, "", 12, Ui.DIM), Ui.lp(1, Ui.dp(this, 8)));

        Button reg = Ui.btn(this, "注册新账号");
        col.addView(reg, Ui.lp(-1, Ui.dp(this, 42)));

        Button settings = Ui.btn(this, "界面 / 按键大小");
        settings.setTextSize(Ui.sp(this, 11));
        LinearLayout.LayoutParams slp = Ui.lp(-1, Ui.dp(this, 38));
        slp.topMargin = Ui.dp(this, 8);
        col.addView(settings, slp);

        TextView hint = Ui.tv(this, "同一账号可在多台手表登录", 10, Ui.DIM);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hlp = Ui.lp(-1, -2);
        hlp.topMargin = Ui.dp(this, 14);
        col.addView(hint, hlp);

        scroll.addView(col);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        login.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            doAuth("/api/login");
        }});
        settings.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            openSettings();
        }});
        reg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            doAuth("/api/register");
        }});
    }

    /**
     * Serves both login and register; only the path differs. It checks input locally first: the
     * trimmed name needs at least 2 characters and the untrimmed password at least 4. Only then
     * does it send name, password and device_id.
     */
    private void doAuth(String path) {
        // These views exist only after showLogin has built them.
        if (loginName == null || loginPass == null || loginStatus == null) return;
        String n = loginName.getText().toString().trim();
        String p = loginPass.getText().toString();
        if (n.length() < 2) {
            loginStatus.setText("用户名至少 2 个字");
            return;
        }
        if (p.length() < 4) {
            loginStatus.setText("密码至少 4 位");
            return;
        }
        loginStatus.setText("连接中…");
        JSONObject body = new JSONObject();
        try {
            body.put("name", n);
            body.put("password", p);
            body.put("device_id", deviceId());
        } catch (Exception e) {}
        call("POST", path, body, new Callback() {
            @Override public void ok(JSONObject data) {
                String token = data.optString("token", "");
                // A reply without a token counts as failure, even though the request itself
                // succeeded.
                if (token.length() == 0) {
                    if (loginStatus != null) loginStatus.setText("登录失败，请重试");
                    return;
                }
                Api.token = token;
                // The token is stored in memory for Api and in prefs, so the next launch skips the
                // login screen.
                prefs.edit().putString("token", token).apply();
                JSONObject meJson = data.optJSONObject("me");
                // If the reply lacks "me", the previous object is kept until the first world poll
                // replaces it.
                if (meJson != null) me = meJson;
                myId = me.optInt("id", 0);
                showMain();
                refreshNow();
            }

            @Override public void fail(String msg) {
                if (loginStatus != null) loginStatus.setText(msg);
            }
        });
    }

    /**
     * Clears the token in memory and in prefs, resets the world data and stops the loop. polling
     * is forced false so the next login's refreshNow can start a poll at once.
     */
    private void logout() {
        Api.token = "";
        prefs.edit().remove("token").apply();
        me = new JSONObject();
        plots = new JSONArray();
        marches = new JSONArray();
        myId = 0;
        ui.removeCallbacks(pollRunnable);
        polling = false;
        showLogin();
    }

    private void openSettings() {
        // Maps the scale to seekbar steps of 10% starting at 60%: progress = round((scale*100 -
        // 60) / 10), clamped to 0..8. For example, 0.9 gives 3 and 1.4 gives 8. Save reverses this
        // as (60 + progress*10) / 100.
        int cur = Math.max(0, Math.min(8, Math.round((Ui.scale * 100 - 60) / 10f)));
        LinearLayout box = Ui.col(this);
        int p = isRound() ? 32 : 16;
        Ui.pad(box, this, p, 8, p, 8);

        final TextView val = Ui.tv(this, "", 14, Ui.ACCENT);
        box.addView(val, Ui.lp(-1, -2));

        final SeekBar bar = new SeekBar(this);
        bar.setMax(8);
        bar.setProgress(cur);
        box.addView(bar, Ui.lp(-1, Ui.dp(this, 42)));

        TextView tip = Ui.hint(this, "拖动调整：文字、按键、间距会一起缩放");
        box.addView(tip, Ui.lp(-1, -2));

        LinearLayout presets = Ui.row(this);
        final Button small = Ui.btn(this, "小");
        final Button medium = Ui.btn(this, "标准");
        final Button large = Ui.btn(this, "大");
        presets.addView(small, Ui.lp(0, Ui.dp(this, 38), 1f));
        presets.addView(medium, Ui.lp(0, Ui.dp(this, 38), 1f));
        presets.addView(large, Ui.lp(0, Ui.dp(this, 38), 1f));
        LinearLayout.LayoutParams plp = Ui.lp(-1, -2);
        plp.topMargin = Ui.dp(this, 6);
        box.addView(presets, plp);

        final Runnable show = new Runnable() {
            @Override public void run() {
                int pct = 60 + bar.getProgress() * 10;
                val.setText("当前：" + pct + "%");
            }
        };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean b) { show.run(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // Runs once so the label shows the starting value before the slider moves.
        show.run();
        // Presets 2, 4 and 6 correspond to 80%, 100% and 120%.
        small.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { bar.setProgress(2); }});
        medium.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { bar.setProgress(4); }});
        large.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { bar.setProgress(6); }});

        final Button light = Ui.btn(this, Ui.light ? "浅色模式：开" : "浅色模式：关");
        LinearLayout.LayoutParams llp = Ui.lp(-1, Ui.dp(this, 40));
        llp.topMargin = Ui.dp(this, 8);
        box.addView(light, llp);
        // The theme toggle saves, applies and recreates at once without waiting for Save; on
        // recreate onCreate rereads ui_scale from prefs, so an unsaved slider position is not
        // kept.
        light.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            boolean nl = !Ui.light;
            prefs.edit().putBoolean("light", nl).apply();
            Ui.applyTheme(nl);
            recreate();
        }});

        new AlertDialog.Builder(this)
            .setTitle("界面设置")
            .setView(box)
            .setNegativeButton("取消", null)
            .setNeutralButton("自动", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Removing the key makes onCreate fall back to autoScale after recreate.
                    prefs.edit().remove("ui_scale").apply();
                    Ui.scale = autoScale();
                    recreate();
                }
            })
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Progress 0..8 gives 0.6–1.4, so the stored value is already inside the clamp
                    // range; recreate rebuilds every view at the new scale.
                    float s = (60 + bar.getProgress() * 10) / 100f;
                    prefs.edit().putFloat("ui_scale", s).apply();
                    Ui.scale = clampScale(s);
                    recreate();
                }
            }).show();
    }

    private void showUpdateDialog(String msg) {
        // updateShown limits the dialog to once per activity instance, so repeated 426 replies
        // from polling do not stack dialogs.
        if (updateShown || isFinishing()) return;
        updateShown = true;
        new AlertDialog.Builder(this)
            .setTitle("需要更新")
            .setMessage(msg + "\n\n下载地址：\nhttp://203.0.113.10/download/garrilin-" + VERSION + ".apk")
            .setNegativeButton("关闭", null)
            .setPositiveButton("打开下载", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://203.0.113.10/download/garrilin-" + VERSION + ".apk")));
                    } catch (Exception e) {
                        toast("请用浏览器打开下载地址");
                    }
                }
            }).show();
    }
    /**
     * Starts false in each new instance, including one made by recreate.
     */
    private boolean updateShown = false;

    // ---------- 主界面 ----------

    private void showMain() {
        // Builds a header card, a content frame that fills the remaining height and a five-button
        // tab bar. It then shows tab 0 and schedules the first poll 250 ms later, replacing any
        // poll already queued.
        root.removeAllViews();
        LinearLayout col = Ui.col(this);
        col.setBackgroundColor(Ui.BG);

        // 圆屏：给外层四边留 padding。
        if (isRound()) {
            int pad = Ui.dp(this, 10);
            col.setPadding(pad, Ui.dp(this, 14), pad, Ui.dp(this, 14));
        }

        // 顶部信息条
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams clp = Ui.lp(-1, -2);
        clp.leftMargin = Ui.dp(this, 6); clp.rightMargin = Ui.dp(this, 6); clp.topMargin = Ui.dp(this, 6);
        col.addView(card, clp);

        LinearLayout first = Ui.row(this);
        headerName = Ui.tv(this, "", 13, Ui.ACCENT);
        headerName.setTypeface(Typeface.DEFAULT_BOLD);
        first.addView(headerName, Ui.lp(0, -2, 1));
        Button sb = Ui.btn(this, "设置");
        sb.setTextSize(Ui.sp(this, 11));
        first.addView(sb, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 36)));
        Button lo = Ui.btn(this, "退出");
        lo.setTextSize(Ui.sp(this, 11));
        first.addView(lo, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 36)));
        card.addView(first, Ui.lp(-1, -2));

        LinearLayout second = Ui.row(this);
        headerStats = Ui.tv(this, "", 11, Ui.TEXT);
        second.addView(headerStats, Ui.lp(0, -2, 1));
        Button inc = Ui.btn(this, "收金币");
        inc.setTextSize(Ui.sp(this, 11));
        second.addView(inc, Ui.lp(Ui.dp(this, 68), Ui.dp(this, 36)));
        LinearLayout.LayoutParams slp = Ui.lp(-1, -2);
        slp.topMargin = Ui.dp(this, 4);
        card.addView(second, slp);

        lo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            new AlertDialog.Builder(MainActivity.this)
                .setMessage("确定退出当前账号？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { logout(); }
                }).show();
        }});
        sb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            openSettings();
        }});
        inc.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            collectIncome();
        }});

        // 内容区，只放当前页签
        content = new FrameLayout(this);
        // Height 0 with weight 1 gives content all the space left after the header and the tab
        // bar.
        col.addView(content, Ui.lp(-1, 0, 1));

        // 底部 Tab 栏
        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(Ui.TABBAR);
        int bp = Ui.dp(this, 2);
        tabBar.setPadding(bp, Ui.dp(this, 3), bp, Ui.dp(this, 5));
        col.addView(tabBar, Ui.lp(-1, -2));

        // The order fixes indexes used elsewhere: onWorld expects TerritoryTab at 0, and openDm
        // casts index 4 to SocialTab.
        tabs = new Tab[] {
            new TerritoryTab(this),
            new BarracksTab(this),
            new MarchTab(this),
            new RankTab(this),
            new SocialTab(this)
        };
        tabBtns = new Button[5];
        String[] names = {"领地","兵营","行军","榜单","社交"};
        // Button i is bound to tabs[i], so names must follow the same order as the tabs array.
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            Button b = Ui.btn(this, names[i]);
            b.setTextSize(Ui.sp(this, 12));
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setMinimumHeight(Ui.dp(this, 42));
            b.setPadding(0, 0, 0, 0);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                switchTab(idx);
            }});
            tabBtns[i] = b;
            tabBar.addView(b, Ui.lp(0, -2, 1));
        }

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        switchTab(0);
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, 250);
    }

    /**
     * Only detaches the old tab's view; the Tab objects and their views persist, so switching does
     * not rebuild them. It then highlights the chosen button and refreshes the tab from the
     * current data. i must be 0..4.
     */
    void switchTab(int i) {
        if (tabs == null || content == null) return;
        tabIndex = i;
        content.removeAllViews();
        View v = tabs[i].getView();
        content.addView(v, new FrameLayout.LayoutParams(-1, -1));
        for (int t = 0; t < tabBtns.length; t++) {
            tabBtns[t].setTextColor(t == i ? Ui.ACCENT : Ui.DIM);
            tabBtns[t].setTypeface(t == i ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        tabs[i].refresh();
    }

    void openDm(int uid, String name) {
        if (tabs == null) return;
        // Switches first, so the social tab is the one shown when its openDm runs.
        switchTab(4);
        ((SocialTab) tabs[4]).openDm(uid, name);
    }

    /**
     * On success the toast reports the collected amount, with 0 meaning nothing was due, and
     * refreshNow updates the header coins at once instead of waiting for the next poll.
     */
    private void collectIncome() {
        call("POST", "/api/income/collect", new JSONObject(), new Callback() {
            @Override public void ok(JSONObject data) {
                int c = data.optInt("collected", 0);
                toast(c > 0 ? "收取 " + c + " 金币" : "暂无可收取金币");
                refreshNow();
            }

            @Override public void fail(String msg) { toast(msg); }
        });
    }

    // ---------- 轮询 ----------

    void refreshNow() {
        // Cancels any queued poll and fetches at once, unless a request is already running; in
        // that case its callback schedules the next poll.
        ui.removeCallbacks(pollRunnable);
        if (!polling) poll();
    }

    private void poll() {
        // Returns without rescheduling when destroyed or logged out, which ends the loop until
        // refreshNow or showMain starts it again.
        if (destroyed || Api.token == null || Api.token.length() == 0) return;
        // A request is still running, so retry in 2 s instead of sending a second one alongside
        // it.
        if (polling) { ui.postDelayed(pollRunnable, 2000); return; }
        polling = true;
        call("GET", "/api/world", null, new Callback() {
            @Override public void ok(JSONObject w) {
                polling = false;
                failCount = 0;
                // onWorld runs before the next poll is scheduled, so the UI reflects this response
                // first.
                onWorld(w);
                if (!destroyed) {
                    ui.removeCallbacks(pollRunnable);
                    ui.postDelayed(pollRunnable, POLL_MS);
                }
            }

            @Override public void fail(String msg) {
                polling = false;
                failCount++;
                if (failCount == 1) toast(msg);
                if (!destroyed) {
                    ui.removeCallbacks(pollRunnable);
                    ui.postDelayed(pollRunnable, 3000);
                }
            }
        });
    }

    /**
     * Replaces missing keys with an empty object or array, so code that reads me, plots and
     * marches never gets null. TerritoryTab receives the whole world object whichever tab is
     * visible, and only the visible tab is refreshed.
     */
    private void onWorld(JSONObject w) {
        me = w.optJSONObject("me");
        if (me == null) me = new JSONObject();
        myId = me.optInt("id", 0);
        plots = w.optJSONArray("plots");
        if (plots == null) plots = new JSONArray();
        marches = w.optJSONArray("marches");
        if (marches == null) marches = new JSONArray();
        updateHeader();
        if (tabs != null && tabs.length > 0 && tabs[0] instanceof TerritoryTab) {
            ((TerritoryTab) tabs[0]).setWorld(w);
        }
        if (tabs != null && tabIndex >= 0 && tabIndex < tabs.length) tabs[tabIndex].refresh();
    }

    private void updateHeader() {
        // The header views are null until showMain has built them.
        if (headerName == null || headerStats == null) return;
        // For example, coins 120 and troops 30 of capacity 50 give "金币 120" here and "兵 30/50" in
        // the stats line.
        headerName.setText(me.optString("name", "…") + "  ·  金币 " + me.optInt("coins", 0));
        int pending = me.optInt("pending", 0);
        headerStats.setText("兵 " + me.optInt("troops", 0) + "/" + me.optInt("capacity", 0) +
            "  ·  待收 " + pending + "  ·  地 " + me.optInt("cells", 0));
    }

    /**
     * Keeps the scale within 0.6–1.4, the same range the settings slider offers; for example, 1.5
     * becomes 1.4 and 0.5 becomes 0.6.
     */
    private float clampScale(float s) {
        if (s < 0.6f) return 0.6f;
        if (s > 1.4f) return 1.4f;
        return s;
    }
}
