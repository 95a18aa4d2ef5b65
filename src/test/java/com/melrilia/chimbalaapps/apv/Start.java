/*
 * Renders each of the three Audio screens under Robolectric's native graphics on a fixed 411x731dp
 * xxhdpi screen so they can be looked at, not tested. For each screen class, show builds and sets
 * up the activity and calls deliver on a fresh Host.App. It then draws the window's decor view
 * into a bitmap and saves it as a PNG under target/. Last it prints the title, and printTexts
 * walks the view tree depth-first to print every shown, non-empty TextView.
 */
package com.melrilia.chimbalaapps.apv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs each screen in Robolectric, its host here, as Android would, writes a PNG of it
 * to target/ and prints its visible texts. Run with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        show(Audio600825.class);
        show(Audio600827.class);
        show(Audio600830.class);
    }

    private static void show(Class<? extends Activity> screen) throws Exception {
        Host.App app = new Host.App();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        app.deliver();
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only once setup has laid it out; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + screen.getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getSimpleName() + " (" + file + "): " + activity.getTitle());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is true only if this view and every ancestor are visible, so labels inside
        // hidden containers are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recurses into every child in index order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
