/*
 * Runs the app's start-up path under Robolectric with native graphics, so views draw real pixels
 * into bitmaps. Optional ROM files are copied to the shadow external storage, and the launcher
 * activity is resolved from the manifest. Each activity is then started, idled and saved as PNG,
 * together with any dialog still showing. It is replaced by the activity it started, until none is
 * started or five have been shown.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the home screen would: `mvn -q test -Dtest=Start -Droms=DIR` copies DIR's files
 * into the emulated external storage, opens the manifest's launcher activity, follows the screens it
 * starts and saves what each one shows as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mounted first, since the copied files and the app's storage reads depend on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String roms = System.getProperty("roms");
        if (roms != null) {
            for (File file : new File(roms).listFiles()) {
                // Only top-level entries are copied, and Files.copy throws if a target of that
                // name already exists.
                Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath());
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Taken from the manifest's launcher entry; the class name then makes the intent explicit,
        // so the loop can load the activity class by name.
        ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        new File("target/screens").mkdirs();
        // Capped at five activities, so screens that keep starting others cannot loop forever; a
        // null next intent ends it early.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int i = 0; i < 20; i++) { // lets background work such as the list loader finish
                // Twenty rounds of idle plus a 50 ms sleep give background threads about a second
                // to post their results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            // The latest dialog may belong to an earlier screen, so it is saved only while it is
            // still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
            }
            System.out.println("Shown: " + activity.getClass().getName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View view, String name) throws Exception {
        // createBitmap rejects a zero width or height, so a view with no size yet still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
