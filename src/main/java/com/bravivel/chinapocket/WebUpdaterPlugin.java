/*
 * Installs signed web bundle updates and rolls back a bundle whose boot is never confirmed. apply
 * checks the manifest's ECDSA signature, build number, target app and SHA-256 against a zip in the
 * cache directory, extracts it to files/webbundles/<build>, stores it as the candidate and writes
 * its path as Capacitor's serverBasePath. beforeLoad marks a fresh candidate as tried; on a later
 * start with it still unconfirmed it reverts to goodPath and records failedBuild, and a changed
 * app versionCode wipes all bundles and state. confirm promotes a tried candidate to good,
 * activate switches the running bridge to an untried candidate, and state reports the build
 * numbers.
 */
package com.bravivel.chinapocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 웹 번들(화면) OTA. 번들은 manifest의 ECDSA 서명과 zip의 SHA-256으로 검증한 뒤 적용한다.
 *
 * 서버 base 전환은 Capacitor의 "CapWebViewSettings/serverBasePath"(Prefs)를 사용한다.
 *
 * 상태(pocket_ota):
 *   goodPath/goodBuild  = 정상(부팅 성공 확인된) 빌드
 *   candPath/candBuild  = 적용 후 아직 부팅 성공 미확인 빌드
 *   candTried (Boolean) = candPath 로 한 번이라도 부팅 시도했는지
 *   failedBuild (Int)   = 부팅 실패로 폐기된 빌드 (다시 적용하지 않음)
 *   versionCode (Int)   = 상태를 기록한 앱 versionCode (바뀌면 상태 초기화)
 */
@CapacitorPlugin(name = "WebUpdater")
public class WebUpdaterPlugin extends Plugin {

    /**
     * Preference file holding the OTA state keys described above; beforeLoad clears it entirely
     * when the app versionCode changes.
     */
    private static final String PREFS = "pocket_ota";
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_PATH = "serverBasePath";
    /**
     * Subdirectory of the internal files directory holding one folder per extracted build number.
     */
    private static final String DIR = "webbundles";

    // 평탄화된 웹 번들의 최대 총 크기 (zip bomb 방어)
    private static final long MAX_BYTES = 20L * 1024 * 1024;

    // manifest 서명 검증용 공개 키 (EC, X.509 / Base64)
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEho/KV/yS3nK0abQA/2X4/JOaKxlkgcAHjS9U1k/Uf6VG5HDn9pRG4a64gPxIsifGqrzdc8z6TzZZ7l9tUAB0Tw==";

    /**
     * Example: stored versionCode 41 and installed 42 deletes every bundle, blanks the base path,
     * clears the state and stores 42. Otherwise an untried candidate is marked tried so this start
     * counts as its single attempt; if it was already tried, nothing confirmed it, so it is
     * discarded.
     */
    public static void beforeLoad(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        int versionCode = versionCode(ctx);

        // 새 바이너리가 깔리면 OTA 상태 무효화
        if (prefs.getInt("versionCode", -1) != versionCode) {
            deleteDir(new File(ctx.getFilesDir(), DIR));
            setCapPath(ctx, "");
            // commit() writes synchronously, so the reset state is on disk before this method
            // returns.
            prefs.edit().clear().putInt("versionCode", versionCode).commit();
            return;
        }

        String cand = prefs.getString("candPath", "");
        if (cand.isEmpty()) return;
        if (prefs.getBoolean("candTried", false)) {
            // 이미 한 번 부팅을 시도했는데 confirm 없음: 후보를 폐기하고 good으로 되돌린다.
            setCapPath(ctx, prefs.getString("goodPath", ""));
            deleteDir(new File(cand));
            SharedPreferences.Editor e = prefs.edit()
                .putInt("failedBuild", prefs.getInt("candBuild", 0))
                .remove("candPath").remove("candBuild").remove("candTried");
            e.commit();
            return;
        }
        prefs.edit().putBoolean("candTried", true).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Capacitor가 읽는 serverBasePath 설정을 바꾼다.
    private static void setCapPath(Context ctx, String path) {
        ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
            .edit().putString(CAP_PATH, path).commit();
    }

    private static int versionCode(Context ctx) {
        try {
            PackageInfo pi =
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28+ uses the long version code cast to int; older releases use the int field.
            // Any lookup failure yields 0.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // 앱에 포함된 번들의 build 번호 (읽을 수 없으면 0)
    private static int builtinBuild(Context ctx) {
        // Reads the whole version.json from the app's bundled assets and takes its build field;
        // any error gives 0, so the built-in build then blocks nothing in apply.
        try (InputStream in = ctx.getAssets().open("public/version.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return new JSONObject(bo.toString("UTF-8")).getInt("build");
        } catch (Exception e) {
            return 0;
        }
    }

    // 아직 시도하지 않은 후보 번들이 있으면 시도 표시 후 그 경로로 전환한다.
    @PluginMethod
    public void activate(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        String cand = prefs.getString("candPath", "");

        // Requires a candidate that is untried and still has index.html on disk; marking it tried
        // first means beforeLoad rolls it back on the next start unless confirm runs.
        if (!cand.isEmpty() && !prefs.getBoolean("candTried", false)
                && new File(cand, "index.html").exists()) {
            prefs.edit().putBoolean("candTried", true).commit();

            // UI 스레드에서 후보 경로로 전환
            call.resolve();
            // The switch is posted to the UI thread and runs after the call has already resolved.
            getBridge().getActivity().runOnUiThread(() -> getBridge().setServerBasePath(cand));
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void confirm(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        String cand = prefs.getString("candPath", "");
        // A candidate that apply just stored but that has not been tried is left alone, so confirm
        // right after apply does nothing.
        if (!cand.isEmpty() && prefs.getBoolean("candTried", false)) {
            // 부팅 성공 확인 -> good으로 승격. 기존 good 폐기.
            String old = prefs.getString("goodPath", "");
            prefs.edit()
                .putString("goodPath", cand)
                .putInt("goodBuild", prefs.getInt("candBuild", 0))
                .remove("candPath").remove("candBuild").remove("candTried")
                .commit();
            // The old good directory is deleted only after the new state is committed, and never
            // when it is the directory just promoted.
            if (!old.isEmpty() && !old.equals(cand)) deleteDir(new File(old));
        }
        call.resolve();
    }

    @PluginMethod
    public void state(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        JSObject result = new JSObject();
        result.put("goodBuild", prefs.getInt("goodBuild", 0));
        // The candidate's build is reported as pendingBuild; 0 means there is no candidate.
        result.put("pendingBuild", prefs.getInt("candBuild", 0));
        result.put("failedBuild", prefs.getInt("failedBuild", 0));
        result.put("versionCode", versionCode(getContext()));
        call.resolve(result);
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete does not
     * remove a non-empty directory. listFiles returns null for a plain file or a missing path, so
     * both are handled; delete results are ignored.
     */
    private static void deleteDir(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) deleteDir(kid);
        dir.delete();
    }

    @PluginMethod
    public void apply(PluginCall call) {
        Context ctx = getContext();
        File zip = null;
        File outDir = null;
        try {
            String manifestStr = call.getString("manifest", null);
            String sigB64 = call.getString("sig", null);
            String path = call.getString("path", null);
            if (manifestStr == null || sigB64 == null || path == null) {
                call.reject("값 부족");
                return;
            }

            // 1) manifest 서명 검증
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(manifestStr.getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of the manifest string, and its fields
            // are read only after this check passes.
            if (!sig.verify(Base64.decode(sigB64, Base64.DEFAULT))) {
                call.reject("서명이 맞지 않음");
                return;
            }

            JSONObject m = new JSONObject(manifestStr);
            int build = m.getInt("build");
            SharedPreferences prefs = prefs(ctx);
            // Example: goodBuild 120 and built-in 118 reject build 120 and accept 121. With no
            // state, build 0 or less is always rejected here.
            if (build <= prefs.getInt("goodBuild", 0)
                    || build <= builtinBuild(ctx)) {
                call.reject("이미 같거나 더 새 화면");
                return;
            }
            // 부팅 실패로 폐기된 빌드는 다시 적용하지 않음
            if (build == prefs.getInt("failedBuild", 0)) {
                call.reject("되돌렸던 화면");
                return;
            }
            // minVersionCode 는 번들이 요구하는 최소 앱 versionCode
            if (versionCode(ctx) < m.getInt("minVersionCode")) {
                call.reject("앱 업데이트가 먼저 필요");
                return;
            }
            if (!ctx.getPackageName().equals(m.getString("app"))) {
                call.reject("다른 앱용");
                return;
            }
            String loadPath = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
            File file = new File(loadPath);
            // 경로조작 가드 — 캐시 디렉터리 안의 파일만 허용
            if (!file.getCanonicalPath().startsWith(ctx.getCacheDir().getCanonicalPath() + File.separator)
                    || !file.exists()) {
                call.reject("파일 없음");
                return;
            }
            // zip is set only after the guard, so finally deletes only accepted files.
            zip = file;

            // 2) 무결성 검증 (SHA-256)
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(zip)) {
                byte[] bk = new byte[65536];
                int n;
                while ((n = in.read(bk)) > 0) md.update(bk, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits (0x0A becomes "0a"), so the manifest's
            // sha256 must be lowercase hex to match.
            for (byte bb : md.digest()) hex.append(String.format("%02x", bb));
            if (!hex.toString().equals(m.getString("sha256"))) {
                call.reject("파일이 손상됨");
                return;
            }

            // 3) 압축 해제
            File root = new File(ctx.getFilesDir(), DIR);
            // Example: build 121 extracts to files/webbundles/121; leftovers from an earlier
            // attempt at the same build are removed first.
            outDir = new File(root, String.valueOf(build)); // 폴더 이름은 빌드 번호(정수)
            deleteDir(outDir);
            if (!outDir.mkdirs()) {
                call.reject("폴더를 만들 수 없음");
                return;
            }
            // The trailing separator makes each entry's prefix test match only paths inside
            // outDir.
            String outRoot = outDir.getCanonicalPath() + File.separator;
            long total = 0;
            try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    File out = new File(outDir, e.getName());
                    // Entry names that resolve outside outDir throw; the catch then deletes the
                    // partial extraction.
                    if (!out.getCanonicalPath().startsWith(outRoot)) {
                        throw new SecurityException("잘못된 경로"); // zip-slip
                    }
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    File parent = out.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream fo = new FileOutputStream(out)) {
                        byte[] bbuf = new byte[65536];
                        int len;
                        while ((len = zin.read(bbuf)) > 0) {
                            // total counts decompressed bytes across all entries, not the zip's
                            // size, so exceeding 20 MiB aborts mid-file.
                            total += len;
                            if (total > MAX_BYTES) throw new SecurityException("너무 큼"); // zip-bomb
                            fo.write(bbuf, 0, len);
                        }
                    }
                }
            }
            // index.html 없는 번들은 실패 처리
            if (!new File(outDir, "index.html").exists()) throw new IllegalStateException("index.html 없음");

            // 4) 이전 후보 폐기 후 새 후보로 등록
            String oldCand = prefs.getString("candPath", "");
            // Re-applying the same build reuses the same directory, which extraction has already
            // replaced, so it is not deleted.
            if (!oldCand.isEmpty() && !oldCand.equals(outDir.getAbsolutePath())) deleteDir(new File(oldCand));
            prefs.edit().putString("candPath", outDir.getAbsolutePath())
                        .putInt("candBuild", build)
                        .putBoolean("candTried", false)
                        .commit();
            // The new candidate becomes Capacitor's base path; the next beforeLoad then marks it
            // tried.
            setCapPath(ctx, outDir.getAbsolutePath());
            JSObject result = new JSObject();
            result.put("build", build);
            call.resolve(result);
        } catch (Exception e) {
            // Extraction failures happen before the state is committed, so the previous candidate
            // and good bundle stay as they were.
            if (outDir != null) deleteDir(outDir);
            call.reject("화면 업데이트 실패: " + e.getMessage());
        } finally {
            // Once the guard accepts it, the input zip is removed on success and on failure alike.
            if (zip != null) zip.delete();
        }
    }

}
