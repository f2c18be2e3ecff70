/*
 * Sets up the application as Android would for screen tests. One AudioService is created up front
 * and registered, so binding to it returns that same instance. Activities are launched from their
 * manifest launcher entries, and drain delivers each queued startService intent to a service
 * instance kept per class. Tests build a Host, call start, then call drain after each user action
 * so the services the screen started have run before the asserts; rows reads what the screen's
 * list shows, for comparison.
 */
package com.elvezo.inc.psm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part, done in Robolectric: starts a screen from its launcher entry, binds the real
 * AudioService and runs the services the screen starts, one intent at a time, as Android would.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, reused for every intent so state held in a service persists
     * between drains; AudioService is put here first so the started and the bound service are the
     * same object.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService audioService;

    Host() {
        // Robolectric's MediaPlayer is the audio device: every source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent bind = new Intent(app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, bind).create().get();
        services.put(AudioService.class, audioService);
        // Registers the binder AudioService returns for the bind intent, so a bindService to that
        // component connects to this instance and does not create another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(bind));
    }

    /** The launcher entry whose class is named screen, from the manifest. */
    Intent launcherIntent(String screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matches the simple class name after a dot, so "Audio283842" finds the activity whose
            // full name ends in ".Audio283842"; the first match is returned.
            if (info.activityInfo.name.endsWith("." + screen)) {
                // The copy keeps the MAIN action, the launcher category and the package, and adds
                // the explicit component that buildActivity needs.
                return new Intent(main).setClassName(app, info.activityInfo.name);
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Starts the screen and runs it to resumed, with the services it starts. */
    ActivityController<Activity> start(String screen) throws Exception {
        Intent intent = launcherIntent(screen);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible before any services it
        // started are handled.
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        drain();
        return controller;
    }

    /** Idles the main looper and hands each started service its intent until none is left. */
    void drain() throws Exception {
        // At most 50 rounds; if intents are still queued after that, drain returns without an
        // error.
        for (int round = 0; round < 50; round++) {
            // Idling first runs work posted by the last action, including startService calls made
            // from the looper, before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            // IntentService subclasses get onHandleIntent called directly and synchronously;
            // getDeclaredMethod searches only the concrete class, so that class must declare the
            // method itself. Other services get onStartCommand with flags 0 and start id 1.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The title and description of each row the screen's list shows. */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is laid out; the unspecified measure and
        // a 1080 by 1920 layout create its rows, so only rows that fit that area are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            TextView description = (TextView) list.getChildAt(i).findViewById(R.id.description);
            // The " | " separator is what tests split on to get a title back.
            rows.add(title.getText() + " | " + description.getText());
        }
        return rows;
    }
}
