/*
 * Starts the local API server and finds the package's launcher activity through the launch intent
 * from the manifest. It brings that activity up under Robolectric, then runs the main looper until
 * the first ListView on screen has rows. It then prints the title, each visible button, each list
 * row and the latest toast. The server is stopped in finally, even when a step throws. waitFor,
 * row, findList and texts are static so that the other tests can import them.
 */
package com.elvovik.lh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not one of the tests: starts the API stand-in, launches the manifest's launcher
 * activity under Robolectric, waits for its list and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer api = ApiServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            final ListView list = findList(activity.getWindow().getDecorView());
            waitFor(() -> list.getAdapter().getCount() > 0);
            // Advances the looper's clock two seconds so that delayed posts run before the screen
            // is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
            for (TextView v : texts(activity.getWindow().getDecorView())) {
                if (v instanceof Button && v.isShown()) System.out.println("[" + v.getText() + "]");
            }
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) System.out.println((i + 1) + ". " + row(list, i));
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            api.stop(0);
        }
    }

    /** Lets the app's HTTP thread run and the main looper handle what it posted, until `done` holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds. It returns without failing when
        // done never holds, so callers still need their own assertions. The sleep gives the app's
        // HTTP thread time to work, and idle then runs what that thread posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** What row i of the list shows, its texts joined by " | ". */
    static String row(ListView list, int i) {
        List<String> row = new ArrayList<String>();
        // getView with a null convertView builds a new view for position i, so rows that are off
        // screen can still be read.
        for (TextView v : texts(list.getAdapter().getView(i, null, list))) row.add(v.getText().toString());
        return String.join(" | ", row);
    }

    /**
     * Depth-first search in child order. It returns the first ListView found, or null if there is
     * none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects the TextViews in preorder, with the view itself first. A Button is a TextView, so
     * buttons are included, and start() filters for them.
     */
    static List<TextView> texts(View v) {
        List<TextView> found = new ArrayList<TextView>();
        if (v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return found;
    }
}
