/*
 * Launches MainActivity as a launcher tap on a fresh install would. It then prints each visible
 * text of that screen and of the activity it starts on top, and renders both to PNG. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.velvotia.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the test run: a launcher tap on a fresh install (mvn test -Dtest=Start).
 * The host gives the device id; the app's screen and the one it opens on top are printed and
 * rendered to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before setup() so the value is already in secure settings when the activity is
        // created.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        Activity screen = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        show(screen, "target/start-main.png");
        // MainActivity must start another activity during setup, or next is null and the next line
        // throws.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The class is loaded by name, hence the unchecked cast, and built with the same intent so
        // its extras arrive too.
        Class<? extends Activity> top = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        show(Robolectric.buildActivity(top, next).setup().get(), "target/start-top.png");
    }

    static void show(Activity a, String png) throws Exception {
        System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle() + " (" + png + ")");
        View root = a.getWindow().getDecorView();
        print(root);
        // The bitmap matches the decor view's laid-out size, and createBitmap throws if either
        // side is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks depth first: a view that isn't VISIBLE is skipped together with all its children.
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
