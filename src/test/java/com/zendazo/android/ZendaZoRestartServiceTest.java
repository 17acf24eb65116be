/*
 * Follows AndroidUtil.RestartApp from killing the process to the relaunch. RestartApp kills its
 * own process and starts ZendaZoRestartService, which Android runs in a separate process. The
 * service checks the running processes on the main looper, and once the list no longer shows the
 * app's main process, it starts MainActivity in a new launcher task and stops itself.
 */
package com.zendazo.android;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZendaZoRestartServiceTest {

    @Test
    public void restartAppRelaunchesMainActivityOnceTheProcessIsGone() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtilTest.launch();
        AndroidUtil.RestartApp();
        // ShadowProcess only records the kill, so the test's own process keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Android starts the service in its own process.
        Intent started = shadowOf(app).getNextStartedService();
        // Built from the started intent, as Android would create it.
        ZendaZoRestartService service = Robolectric.buildService(ZendaZoRestartService.class, started).create().get();
        ShadowService shadow = shadowOf(service);

        // While the app's process is listed, the service waits.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(shadow.isStoppedBySelf());

        ActivityManager.RunningAppProcessInfo restartProcess = new ActivityManager.RunningAppProcessInfo();
        // Only the restart service's own process, named with the :restart suffix, is left in the
        // list.
        restartProcess.processName = app.getPackageName() + ":restart";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(restartProcess));
        ShadowLooper.idleMainLooper(100, MILLISECONDS);

        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertTrue(main.hasCategory(Intent.CATEGORY_LAUNCHER));
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadow.isStoppedBySelf());
    }
}
