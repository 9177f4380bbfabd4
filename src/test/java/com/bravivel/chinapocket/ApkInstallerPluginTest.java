/*
 * Drives the ApkInstaller plug-in through Host.call on a freshly started activity and checks its
 * replies and the intents it starts. Each test gets a new app from start(), so the cache, the
 * files folder and the queue of started activities hold only what that test adds. Host.call
 * returns a Reply whose data holds a success payload and whose error holds a failure message,
 * while shadowOf(app) exposes the intents the plug-in started.
 */
package com.bravivel.chinapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ApkInstallerPluginTest {

    private MainActivity app;

    @Before
    public void start() {
        app = Host.start();
    }

    @Test
    public void canInstallReportsThePackageManagersAnswer() throws Exception {
        // Both answers are run, so a plug-in that returns a fixed value fails one of the two
        // rounds.
        for (boolean allowed : new boolean[] {true, false}) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
            assertEquals(allowed, Host.call(app, "ApkInstaller", "canInstall", new JSObject()).data.getBool("allowed"));
        }
    }

    @Test
    public void installOpensTheSystemInstallerOnTheCachedApk() throws Exception {
        // An empty file is enough, because the assertions look only at the intent and never at the
        // file's bytes.
        File apk = new File(app.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        Host.Reply reply = Host.call(app, "ApkInstaller", "install", path("file://" + apk.getAbsolutePath()));
        assertNull(reply.error);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected URI uses the FileProvider authority plus a cache segment and the file name,
        // so the installer receives a content URI rather than the raw path.
        assertEquals("content://com.bravivel.chinapocket.fileprovider/cache/update.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Comparing the whole flags word means no other flag may be set; the read grant lets the
        // receiving installer open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void installRefusesAMissingPathAPathOutsideTheCacheAndAMissingFile() throws Exception {
        // The file really exists, so its refusal can only come from where it sits, not from its
        // absence.
        File outside = new File(app.getFilesDir(), "update.apk");
        assertTrue(outside.createNewFile());
        // A call with no path key at all gets its own message, distinct from the three path cases
        // below.
        assertEquals("path 없음", Host.call(app, "ApkInstaller", "install", new JSObject()).error);
        // The cases are an absolute path outside the cache, a cache path that climbs out with ..
        // to that same file, and a cache path to a file that doesn't exist; all must get one
        // message, so the .. form has to be resolved before the containment check.
        for (String path : new String[] {
                outside.getAbsolutePath(),
                app.getCacheDir() + "/../files/update.apk",
                app.getCacheDir() + "/missing.apk"}) {
            // The path serves as the assertion message, naming which case failed.
            assertEquals(path, "설치 파일을 찾을 수 없어요", Host.call(app, "ApkInstaller", "install", path(path)).error);
        }
        // None of the refused calls may start an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openInstallSettingsOpensThisAppsUnknownSourcesScreen() throws Exception {
        Host.Reply reply = Host.call(app, "ApkInstaller", "openInstallSettings", new JSObject());
        assertNull(reply.error);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The package: URI names this app, so the unknown-sources screen opens for it alone.
        assertEquals("package:com.bravivel.chinapocket", intent.getData().toString());
        // Only NEW_TASK is required here, unlike the install test, which pins the exact flags.
        assertFalse((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0);
    }

    private static JSObject path(String path) {
        JSObject options = new JSObject();
        options.put("path", path);
        return options;
    }
}
