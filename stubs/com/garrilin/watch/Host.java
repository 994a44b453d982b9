/*
 * Stand-in for the watch that hosts the app: it starts the stand-in game server (GameServer) on a
 * free loopback port, points the Api base setting (garrilin.base) at it, creates MainActivity under
 * Robolectric, lets the main looper run for a few seconds, prints the text of every visible view
 * and saves a PNG of the window (native graphics). Run: mvn -q test-compile exec:java
 */
package com.garrilin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(0);
        System.setProperty("garrilin.base", server.base());
        System.out.println("stand-in game server: " + server.base());
        Result r = JUnitCore.runClasses(Host.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper, with its clock, for about ms of real time, so that replies land. */
    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The texts of the visible views, in order; an empty field shows its hint. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        View root = act.getWindow().getDecorView();
        for (String s : texts(root)) System.out.println(s);
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File png = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
