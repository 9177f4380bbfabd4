/*
 * Starts the app at xxhdpi, which is density 3, and checks that both plug-ins are registered and
 * that the status and navigation bar colours are set. It then dispatches window insets by hand
 * through ViewCompat and checks how they are split. The top and bottom insets reach the page as
 * CSS safe-area variables in dp. The side insets, and the keyboard height when the keyboard shows,
 * become padding on the decor view in raw pixels. assertScript reads the last JavaScript the
 * WebView evaluated.
 */
package com.bravivel.chinapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "xxhdpi")
public class MainActivityTest {

    @Test
    public void startsWithPluginsBarsAndInsets() {
        MainActivity app = Host.start();
        System.out.println("Started: bridge at " + app.getBridge().getAppUrl());
        assertNotNull(app.getBridge().getPlugin("WebUpdater"));
        assertNotNull(app.getBridge().getPlugin("ApkInstaller"));
        assertEquals(Color.TRANSPARENT, app.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, app.getWindow().getNavigationBarColor());

        // At density 3, a 72 px status bar is 24 dp and a 144 px navigation bar 48 dp.
        View decor = app.getWindow().getDecorView();
        // The side insets of 12 and 18 px are expected back as decor padding in pixels, while the
        // top and bottom go to the page converted to dp.
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(12, 0, 18, 144));
        ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertScript(app, "24px", "48px");
        assertEquals(12, decor.getPaddingLeft());
        assertEquals(18, decor.getPaddingRight());
        assertEquals(0, decor.getPaddingBottom());

        // The builder is reused, so the bars stay set. Once a visible 600 px keyboard is added,
        // the bottom variable drops to 0px and the decor is padded by the full keyboard height
        // instead.
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
            .setVisible(WindowInsetsCompat.Type.ime(), true);
        ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertScript(app, "24px", "0px");
        assertEquals(600, decor.getPaddingBottom());
    }

    private static void assertScript(MainActivity app, String top, String bottom) {
        // Idling the main looper first runs any queued work, so a script evaluated through the
        // looper is the one read below.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The script itself is the failure message, so a mismatch shows exactly what was sent.
        assertTrue(js, js.contains("'--safe-area-inset-top','" + top + "'"));
        assertTrue(js, js.contains("'--safe-area-inset-bottom','" + bottom + "'"));
    }
}
