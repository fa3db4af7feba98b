/*
 * Builds the launcher activity with Robolectric, measures and lays out its window at a fixed 480
 * by 800 pixels, prints every visible text in it and draws it into a PNG. NATIVE graphics mode
 * makes the drawing produce real pixels.
 */
package com.mivorio.dev430593.app453820;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the README's start command. It starts the launcher activity under Robolectric,
 * prints the texts on its screen and writes it to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are measured.
        SoundBoardActivity activity = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at the same 480 by 800 size as the bitmap below,
        // so the drawing fills it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist there.
        try (OutputStream out = new FileOutputStream("target/start-screen.png"))
        {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view)
    {
        // Prints only TextViews that are shown, meaning they and all their ancestors are visible,
        // and that hold text; buttons are TextViews, so their labels print too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Walks the tree depth-first in child order, so texts print from top to bottom of the view
        // tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
