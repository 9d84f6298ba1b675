/*
 * Stands in for Android's host process in Robolectric tests: it builds AudioPlayerService, maps
 * its component to the service's binder for bindService, grants storage permissions and launches
 * MainActivity. The static service field is state shared across tests: launch registers the media
 * library and creates the service only while it is null, so a test that destroys the service must
 * set it back to null.
 */
package eu.melvono.scientific.funplayer;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part as Android would: creates AudioPlayerService when it is started, hands its
 * binder to every bindService, registers the media library, grants storage access and launches
 * MainActivity.
 */
public final class AppHost {
    public static ServiceController<AudioPlayerService> service;

    private AppHost() {
    }

    public static AudioPlayerService createService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        return service.get();
    }

    public static ActivityController<MainActivity> launch() {
        // The permissions are granted before the activity is built, so it already holds them
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (service == null) {
            MediaLibrary.register();
            createService();
        }
        // setup() drives the activity through create, start and resume, and idle() then runs the
        // main-looper tasks those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/NAME.png. */
    public static File screenshot(MainActivity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
