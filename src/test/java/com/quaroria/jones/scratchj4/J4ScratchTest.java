package com.quaroria.jones.scratchj4;

import static com.quaroria.jones.JobTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.collectionview.view.SplashScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import localservices.LocalServices;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class J4ScratchTest {
    @Test
    public void probe() throws Exception {
        new File("target/j4").mkdirs();
        ShadowLog.stream = new PrintStream(new File("target/j4/log.txt"), "UTF-8");
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            View decor = activity.getWindow().getDecorView();
            waitFor(() -> findText(decor, "An HTML article") != null);
            View card = findText(decor, "An HTML article");
            while (!(card instanceof CardView)) card = (View) card.getParent();
            long t0 = System.currentTimeMillis();
            card.performClick();
            StringBuilder times = new StringBuilder();
            waitFor(() -> find(decor, WebView.class) != null);
            for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20);} 
            WebView w0 = find(decor, WebView.class);
            shadowOf(w0).getWebViewClient().onPageFinished(w0, shadowOf(w0).getLastLoadedUrl());
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                String s = state(decor);
                if (times.length() == 0 || !times.toString().endsWith(s + "\n")) times.append(System.currentTimeMillis() - t0).append(": ").append(s).append("\n");
            }
            try (PrintStream out = new PrintStream(new File("target/j4/times.txt"), "UTF-8")) { out.print(times); }
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bm));
            try (java.io.OutputStream o = new java.io.FileOutputStream("target/j4/s0.png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
            ctl(activity, "target/j4/ctl0.txt");
            for (int k = 1; k <= 2; k++) {
                swipe(activity, 600, 640, 100, 640);
                for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); if (i % 40 == 39) ctl(activity, "target/j4/ctl" + k + "_" + i + ".txt");} 
                dump(decor, "target/j4/views_s" + k + ".txt"); ctl(activity, "target/j4/ctl" + k + ".txt");
                decor.draw(new android.graphics.Canvas(bm));
                try (java.io.OutputStream o = new java.io.FileOutputStream("target/j4/s" + k + ".png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
            }
            WebView wv = find(decor, WebView.class);
            try (PrintStream out = new PrintStream(new File("target/j4/web.txt"), "UTF-8")) {
                out.println(wv == null ? "no webview" : shadowOf(wv).getLastLoadedUrl() + " client=" + shadowOf(wv).getWebViewClient());
                out.println(activity.getExternalFilesDir(null));
                listFiles(activity.getExternalFilesDir(null), out);
            }
            dump(decor, "target/j4/views1.txt");
        } finally {
            services.stop();
        }
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }

    static void ctl(CollectionActivity activity, String file) throws Exception {
            try (PrintStream out = new PrintStream(new File(file), "UTF-8")) {
                Object frag = get(activity, "_fragment");
                Object cvc = get(frag, "_collectionController");
                android.util.SparseArray<?> ctls = (android.util.SparseArray<?>) get(cvc, "_collectionElementsControllers");
                for (int i = 0; i < ctls.size(); i++) {
                    Object c = ctls.valueAt(i);
                    out.println(ctls.keyAt(i) + " " + c.getClass().getSimpleName());
                    if (c instanceof com.quaroria.jones.collectionview.controller.ArticleViewController) {
                        com.quaroria.jones.model.Article a = (com.quaroria.jones.model.Article) get(c, "_article");
                        Object up = get(c, "_articleUpdateOperation"); Object dl = get(c, "_downloadAndParseOperation");
                        out.println("  " + a.getName() + " upd=" + (up == null ? null : ((com.quaroria.jones.operation.Operation) up).getState())
                          + " dl=" + (dl == null ? null : ((com.quaroria.jones.operation.Operation) dl).getState())
                          + " needsUpd=" + get(c, "_needsArticleUpdate") + " prevent=" + get(c, "_preventContentLoading")
                          + " installed=" + a.isInstalled(true) + " parsed=" + a.isParsed() + " content=" + get(c, "_contentController")
                          + " dist=" + get(c, "_distanceFromFocusElement") + " shell=" + a.isShell());
                        Object cc = get(c, "_contentController");
                        if (cc != null) {
                          try {
                            java.util.Map<?,?> hs = (java.util.Map<?,?>) get(cc, "_contentReadyHandlers");
                            for (java.util.Map.Entry<?,?> e : hs.entrySet()) {
                                out.println("   tile " + ((com.quaroria.jones.model.Tile) e.getKey()).index + " pending=");
                                for (Object pc : (java.util.Set<?>) get(e.getValue(), "_pendingContent")) out.println("      " + pc.getClass().getSimpleName() + " " + ((com.quaroria.jones.content.IContent) pc).getLifecycleDelegate().getReadyState() + " " + get(((com.quaroria.jones.content.IContent) pc).getLifecycleDelegate(), "_state"));
                            }
                            out.println("   ready=" + get(cc, "_isReadyToDisplay"));
                          } catch (Exception ex) { out.println("   " + ex); }
                        }
                        if (up != null && ((com.quaroria.jones.operation.Operation) up).getThrowable() != null) ((com.quaroria.jones.operation.Operation) up).getThrowable().printStackTrace(out);
                        if (dl != null && ((com.quaroria.jones.operation.Operation) dl).getThrowable() != null) ((com.quaroria.jones.operation.Operation) dl).getThrowable().printStackTrace(out);
                    }
                }
            }
    }

    static void swipe(android.app.Activity a, int fx, int fy, int tx, int ty) {
        long down = android.os.SystemClock.uptimeMillis();
        send(a, down, 0, android.view.MotionEvent.ACTION_DOWN, fx, fy);
        for (int i = 1; i <= 8; i++) send(a, down, 5 * i, android.view.MotionEvent.ACTION_MOVE, fx + (tx - fx) * i / 8f, fy + (ty - fy) * i / 8f);
        send(a, down, 45, android.view.MotionEvent.ACTION_UP, tx, ty);
    }
    static void send(android.app.Activity a, long down, long off, int action, float x, float y) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + off, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    static void listFiles(File f, PrintStream out) {
        if (f.isDirectory()) { for (File c : f.listFiles()) listFiles(c, out); } else out.println(f + " " + f.length());
    }

    static String state(View decor) {
        StringBuilder b = new StringBuilder();
        collect(decor, b);
        return b.toString();
    }
    static void collect(View v, StringBuilder b) {
        if (v instanceof ArticleView) {
            ViewGroup g = (ViewGroup) v;
            b.append("[");
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                b.append(c.getClass().getSimpleName()).append(c.getVisibility() == View.VISIBLE ? "" : "-").append(' ');
            }
            b.append("]");
            return;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    static void dump(View v, String file) throws Exception {
        StringBuilder b = new StringBuilder();
        append(b, v, "");
        try (PrintStream out = new PrintStream(new File(file), "UTF-8")) { out.print(b); }
    }

    static void append(StringBuilder b, View view, String indent) {
        b.append(indent).append(view.getClass().getName()).append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        b.append(' ').append(view.getLeft()).append(',').append(view.getTop()).append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof android.widget.TextView) b.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        b.append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) append(b, ((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
