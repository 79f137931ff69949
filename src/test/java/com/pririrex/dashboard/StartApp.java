/*
 * Resolves the launcher activity through the package manager and builds it with that same launch
 * intent. It then renders the decor view at the configured display size, using the draw helper
 * that measures, lays out and draws a view. Any showing dialog is painted over a dimmed screen,
 * centred at 90% width, and its texts are printed after the screen's. The texts come from
 * printTexts, which walks the visible view tree depth first. The bitmap is written to disk last.
 */
package com.pririrex.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, under Robolectric as the device's stand-in: launches the
 * manifest's MAIN/LAUNCHER activity, draws the screen (with any dialog over it) to
 * target/screen.png and prints the texts on screen. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    /**
     * Runs as a JUnit test only so that Robolectric sets up the application, the resources and the
     * configured qualifiers.
     */
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) takes the first matching activity and throws if the manifest declares none.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The explicit class name gives the activity the same intent the launcher would send.
        launch.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // The display follows the @Config qualifiers: 411dp by 731dp at xhdpi (2x density) gives
        // 822 by 1462 pixels.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, width, height);
        System.out.println("Screen of " + activityClass.getName() + ", titled \"" + activity.getTitle() + "\":");
        printTexts(screen);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // ARGB 0x99000000 is black at alpha 0x99, about 60% opaque, drawn over the screen the
            // way a dialog dims it.
            canvas.drawColor(0x99000000);
            View dialogView = dialog.getWindow().getDecorView();
            // Integer arithmetic: 822 * 9 / 10 = 739 pixels.
            int dialogWidth = width * 9 / 10;
            // The width is fixed and the height may be at most the screen, so the dialog's content
            // decides how tall it is.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogWidth, dialogView.getMeasuredHeight());
            // save/restore keeps the centring translation from affecting anything drawn on the
            // canvas later.
            canvas.save();
            // This centres the dialog; for a width of 822 and a dialog width of 739, the left
            // offset is 41.5 pixels.
            canvas.translate((width - dialogWidth) / 2f, (height - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
            System.out.println("Dialog over it:");
            printTexts(dialogView);
        }

        // The relative path is resolved against the working directory; FileOutputStream throws if
        // target/ does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    /**
     * Measures exactly to the given size and lays out at the origin before drawing; a view that
     * was never laid out would draw at zero size.
     */
    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }

    /**
     * Gone or invisible views are skipped together with their whole subtree. Button extends
     * TextView, so button labels print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
