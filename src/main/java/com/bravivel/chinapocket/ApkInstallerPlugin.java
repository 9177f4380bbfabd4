package com.bravivel.chinapocket;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    @PluginMethod
    public void canInstall(PluginCall call) {
        boolean allowed;
        // Before API 26 there is no per-app install permission to query, so true is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allowed = getContext().getPackageManager().canRequestPackageInstalls();
        } else {
            allowed = true;
        }
        JSObject ret = new JSObject();
        ret.put("allowed", allowed);
        call.resolve(ret);
    }

    @PluginMethod
    public void install(PluginCall call) {
        String path = call.getString("path", null);
        if (path == null) {
            call.reject("path 없음");
            return;
        }
        if (path.startsWith("file://")) path = Uri.parse(path).getPath();

        // 경로 허용 가드 — 앱 캐시 하위만 허용
        File file = new File(path);
        File cacheDir = getContext().getCacheDir();
        try {
            // Canonical paths resolve ".." and symlinks, so input like cache/../files/x.apk cannot
            // pass the prefix test. The trailing separator also rejects a sibling directory such
            // as "cache2" and the cache directory itself.
            String filePath = file.getCanonicalPath();
            String cachePath = cacheDir.getCanonicalPath();
            if (!filePath.startsWith(cachePath + File.separator) || !file.exists()) {
                call.reject("설치 파일을 찾을 수 없어요");
                return;
            }
        } catch (Exception e) {
            call.reject("설치 창을 열 수 없어요", e);
            return;
        }

        try {
            // The authority must match a provider declared as the package name plus
            // ".fileprovider". getUriForFile throws if the file lies outside that provider's
            // configured paths, and the catch below handles it.
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK lets the activity start from a non-activity context. The read grant lets
            // the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("설치 창을 열 수 없어요", e);
        }
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        // This runs on every SDK level, even when no settings screen was opened before API 26.
        call.resolve();
    }
}
