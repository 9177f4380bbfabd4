/*
 * Hosts the web app: it prepares the web updater and registers the two plugins before the base
 * onCreate, then draws edge to edge with a transparent status bar and a white navigation bar. An
 * insets listener on the decor view splits the system insets. Side bars and the keyboard become
 * view padding, while the top and bottom bar heights are converted to dp and written into the page
 * as CSS custom properties. The two dp fields are shared between that listener and injectInsets.
 * Values are pushed on every insets change and again whenever a page becomes visible.
 */
package com.bravivel.chinapocket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Last computed values in dp, read when the script is built. They stay 0 until the first
     * insets pass.
     */
    private int topInsetDp = 0;
    private int bottomInsetDp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor 초기화 전에 호출
        WebUpdaterPlugin.beforeLoad(this);

        // WebUpdaterPlugin + ApkInstallerPlugin 등록
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(WebUpdaterPlugin.class);

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it dereferences getBridge() without a null check.
        setupSystemBars();
    }

    private void setupSystemBars() {
        Window window = getWindow();

        WindowCompat.setDecorFitsSystemWindows(window, false);

        // 상태바: 완전 투명
        window.setStatusBarColor(Color.TRANSPARENT);

        // 네비게이션바: 불투명 화이트
        window.setNavigationBarColor(Color.WHITE);

        View decorView = window.getDecorView();
        // The controller's implementation is picked by SDK (35, 30, 26, older): the highest
        // matching threshold wins, so SDK 33 uses the one for 30 and SDK 25 the legacy one.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);

        // 좌우 여백과 키보드 높이는 패딩으로, 상하 inset은 CSS로 전달
        final float density = getResources().getDisplayMetrics().density;
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            // 바 영역 inset(마스크 647)과 키보드 inset(마스크 8)
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Top padding is always 0 and bottom padding is nonzero only while the keyboard shows.
            // The web content is then shrunk above the keyboard, and the bars are left to CSS.
            int bottom = imeVisible ? ime.bottom : 0;
            v.setPadding(bars.left, 0, bars.right, bottom);

            // Web 레이어로 전달할 CSS inset 값 계산
            topInsetDp = Math.round(bars.top / density);
            // Zero while the keyboard is open, so the page does not add bar space on top of the
            // keyboard padding.
            bottomInsetDp = imeVisible ? 0 : Math.round(bars.bottom / density);

            injectInsets();
            return WindowInsetsCompat.CONSUMED;
        });

        // 페이지 표시 시 초기값 주입
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // CSS properties set on an earlier document are lost on navigation, and the insets
                // callback may fire before any page exists, so each committed page gets them
                // again.
                injectInsets();
            }
        });

        // Forces one insets dispatch now instead of waiting for a change, so the fields get real
        // values.
        decorView.requestApplyInsets();
    }

    private void injectInsets() {
        // Can be reached before the bridge or its view exists; it then does nothing, and the
        // page-visible hook supplies the values later.
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // Locale.US keeps the %d digits ASCII in locales with other numerals. For example, 24 and
        // 0 give '24px' and '0px'.
        final String js = String.format(Locale.US,
            "document.documentElement.style.setProperty('--safe-area-inset-top','%dpx');" +
            "document.documentElement.style.setProperty('--safe-area-inset-bottom','%dpx');",
            topInsetDp, bottomInsetDp
        );
        // Posting runs the script on the view's UI thread. The string is built now, so values that
        // change later need another call.
        wv.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.evaluateScript(wv, js);
            }
        });
    }

    private static void evaluateScript(WebView wv, String script) {
        // The null callback discards the script's result.
        wv.evaluateJavascript(script, null);
    }
}
