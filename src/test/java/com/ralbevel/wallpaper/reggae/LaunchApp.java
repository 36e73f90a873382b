/*
 * Resolves each launchable activity through the package manager, builds it with Robolectric, and
 * gives it about one second of main-looper time while running every service it asks to start. The
 * screen is then drawn into a bitmap and written as a PNG. Activities are handled one after
 * another, so services started during one activity's rounds run before the next activity is built.
 */
package com.ralbevel.wallpaper.reggae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches each MAIN/LAUNCHER activity of the manifest as Android
 * would and saves a picture of its screen as target/<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        // setPackage restricts the query to this app's own launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
        {
            // Explicit component that keeps the MAIN action and LAUNCHER category, as a launcher
            // sends it.
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // asSubclass throws ClassCastException if the name is not an Activity; setup runs
            // create, start and resume and makes the window visible.
            Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Lets background loading finish, and starts the services that the screen asks for,
            // as Android would.
            for (int i = 0; i < 20; i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Intent service;
                // Drains the whole queue each round, so a service started from another service's
                // onStartCommand also runs.
                while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw
            // IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws
            // FileNotFoundException if the target folder does not exist.
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file))
            {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + info.activityInfo.name + ", screen saved to " + file);
        }
    }
}
