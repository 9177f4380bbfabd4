/*
 * Exercises the WebUpdater plug-in's web bundle flow. apply checks a signed manifest and the zip's
 * SHA-256, unpacks the zip under files/webbundles/<build> and records a pending build. activate
 * switches the bridge to that bundle and marks it tried, and confirm promotes it to the good
 * build; a cold start that finds a tried but unconfirmed candidate rolls it back. Before each test
 * a security provider is placed first in line, so signature checks use a key pair made here and
 * manifest() with sign() can build accepted updates. State is read back through the state call,
 * the pocket_ota preferences and Capacitor's serverBasePath setting.
 */
package com.bravivel.chinapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureSpi;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class WebUpdaterPluginTest {

    /** The tests' own publisher key pair; nobody here holds the embedded key's private half. */
    private static KeyPair publisher;

    /**
     * A signature engine that ignores whatever key it is handed and sends every verify step to
     * SunEC's SHA256withECDSA, initialised with the tests' public key; signing always throws.
     */
    public static final class PublisherVerifier extends SignatureSpi {
        private final Signature real;

        public PublisherVerifier() throws Exception {
            // SunEC is named explicitly so this lookup doesn't resolve back to this class, which
            // sits first in the provider list.
            real = Signature.getInstance("SHA256withECDSA", "SunEC");
        }

        @Override protected void engineInitVerify(PublicKey embedded) throws java.security.InvalidKeyException {
            // The passed key is ignored; publisher must already be set, which start() does before
            // the provider is installed.
            real.initVerify(publisher.getPublic());
        }
        @Override protected void engineInitSign(PrivateKey key) {
            throw new UnsupportedOperationException();
        }
        @Override protected void engineUpdate(byte b) throws java.security.SignatureException {
            real.update(b);
        }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws java.security.SignatureException {
            real.update(b, off, len);
        }
        @Override protected byte[] engineSign() {
            throw new UnsupportedOperationException();
        }
        @Override protected boolean engineVerify(byte[] sig) throws java.security.SignatureException {
            return real.verify(sig);
        }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }
        @Override @Deprecated protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    private MainActivity app;

    @Before
    public void start() throws Exception {
        // A fresh pair for each test, so a signature made under one test's key never verifies in
        // another.
        publisher = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Installed by the tests alone, first in line: verifies SHA256withECDSA against the tests'
        // public key in place of the embedded one, so only manifests signed here, unchanged, pass.
        Provider provider = new Provider("TestPublisherKey", "1", "test signature check") {};
        // The JCA instantiates the engine by class name through reflection, so PublisherVerifier
        // must stay a public static class with a public no-argument constructor.
        provider.put("Signature.SHA256withECDSA", PublisherVerifier.class.getName());
        // insertProviderAt does nothing and returns -1 when a provider of that name is already
        // installed, so any earlier copy is removed first.
        Security.removeProvider(provider.getName());
        Security.insertProviderAt(provider, 1);
        // The app starts only after the provider is in place, so any verification during start-up
        // already uses the test key.
        app = Host.start();
    }

    @Test
    public void applyVerifiesExtractsAndPointsServerBasePathAtTheBundle() throws Exception {
        // Names and contents alternate: index.html and js/app.js, each followed by its text.
        File zip = zip("index.html", "<p>2</p>", "js/app.js", "1;");
        Host.Reply reply = apply(manifest(2, zip), zip);
        assertEquals(2, (int) reply.data.getInteger("build"));
        File dir = bundle(2);
        assertTrue(new File(dir, "js/app.js").exists());
        // Capacitor's stored serverBasePath now names the unpacked folder.
        assertEquals(dir.getAbsolutePath(), capPath());
        // The uploaded zip is removed from the cache once it has been unpacked.
        assertFalse(zip.exists());
        // Applied but not yet activated, build 2 is pending rather than good.
        assertEquals(2, state().getInteger("pendingBuild").intValue());
    }

    @Test
    public void activateSwitchesTheRunningBridgeToTheUntriedCandidate() throws Exception {
        File zip = zip("index.html", "<p>2</p>");
        apply(manifest(2, zip), zip);
        Host.call(app, "WebUpdater", "activate", new JSObject());
        assertEquals(bundle(2).getAbsolutePath(), app.getBridge().getServerBasePath());
        // The candTried flag set here lets a later cold start tell a tried but unconfirmed
        // candidate from an untried one.
        assertTrue(ota().getBoolean("candTried", false));
    }

    @Test
    public void confirmPromotesTheTriedCandidateAndDropsTheOldGoodBundle() throws Exception {
        // Two full cycles, build 2 then build 3, so the second confirm has an older good bundle to
        // remove.
        for (int build = 2; build <= 3; build++) {
            File zip = zip("index.html", "<p>" + build + "</p>");
            apply(manifest(build, zip), zip);
            Host.call(app, "WebUpdater", "activate", new JSObject());
            Host.call(app, "WebUpdater", "confirm", new JSObject());
        }
        JSObject state = state();
        assertEquals(3, state.getInteger("goodBuild").intValue());
        // After confirmation pendingBuild is back to 0, meaning no candidate.
        assertEquals(0, state.getInteger("pendingBuild").intValue());
        assertFalse(bundle(2).exists());
        assertTrue(bundle(3).exists());
    }

    @Test
    public void stateReportsTheBuildsAndTheAppVersionCode() throws Exception {
        // The preferences are written directly, so state must report them as stored, with
        // pendingBuild 0 when no candidate exists.
        ota().edit().putInt("goodBuild", 4).putInt("failedBuild", 5).commit();
        JSObject state = state();
        assertEquals(4, state.getInteger("goodBuild").intValue());
        assertEquals(0, state.getInteger("pendingBuild").intValue());
        assertEquals(5, state.getInteger("failedBuild").intValue());
        assertEquals(1, state.getInteger("versionCode").intValue());
    }

    @Test
    public void coldStartsTryThenRollBackAnUnconfirmedCandidate() throws Exception {
        File zip = zip("index.html", "<p>2</p>");
        apply(manifest(2, zip), zip);
        // The first restart after apply serves the untried candidate and marks it tried.
        app = Host.start();
        assertEquals(bundle(2).getAbsolutePath(), app.getBridge().getServerBasePath());
        assertTrue(ota().getBoolean("candTried", false));

        // The second restart finds it tried but never confirmed, so it resets serverBasePath to
        // empty, deletes the folder and records build 2 as failed.
        app = Host.start();
        assertEquals("", capPath());
        assertFalse(bundle(2).exists());
        assertEquals(2, state().getInteger("failedBuild").intValue());
    }

    @Test
    public void aNewAppVersionCodeWipesBundlesAndState() throws Exception {
        File zip = zip("index.html", "<p>2</p>");
        apply(manifest(2, zip), zip);
        // Raising the installed version code to 2 before the restart means the stored bundles and
        // state belong to an older app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .setLongVersionCode(2);
        app = Host.start();
        // The whole webbundles folder is gone, not just build 2.
        assertFalse(bundle(2).getParentFile().exists());
        assertEquals("", capPath());
        assertEquals(0, state().getInteger("pendingBuild").intValue());
    }

    @Test
    public void refusesAManifestChangedAfterSigning() throws Exception {
        File zip = zip("index.html", "<p>2</p>");
        String manifest = manifest(2, zip);
        JSObject options = options(manifest, zip);
        // Only the manifest text changes while sig still covers the original, so verification
        // fails and nothing for build 3 may be written.
        options.put("manifest", manifest.replace("\"build\":2", "\"build\":3"));
        assertEquals("서명이 맞지 않음", Host.call(app, "WebUpdater", "apply", options).error);
        assertFalse(bundle(3).exists());
    }

    @Test
    public void refusesBuildsNotNewerThanGoodOrBuiltInAndTheFailedBuild() throws Exception {
        // public/version.json holds build 1.
        File zip = zip("index.html", "x");
        // Build 1 equals the built-in build, so it is refused as not newer.
        assertEquals("이미 같거나 더 새 화면", apply(manifest(1, zip), zip).error);
        // With good 7 and failed 9, build 7 ties the good build, and build 9 is newer but is the
        // build rolled back before; a fresh zip is made for each call because a refused apply can
        // delete the one it was given.
        ota().edit().putInt("goodBuild", 7).putInt("failedBuild", 9).commit();
        zip = zip("index.html", "x");
        assertEquals("이미 같거나 더 새 화면", apply(manifest(7, zip), zip).error);
        zip = zip("index.html", "x");
        assertEquals("되돌렸던 화면", apply(manifest(9, zip), zip).error);
    }

    @Test
    public void refusesAZipWhoseSha256DiffersAndLeavesNoFolder() throws Exception {
        File zip = zip("index.html", "x");
        String manifest = manifest(2, zip);
        // The manifest carries the hash of a zip holding x, but the zip sent holds y, so the
        // digests differ.
        zip = zip("index.html", "y");
        assertEquals("파일이 손상됨", apply(manifest, zip).error);
        assertFalse(bundle(2).exists());
        // Even the mismatching zip is removed from the cache.
        assertFalse(zip.exists());
    }

    @Test
    public void anEntryEscapingTheFolderAbortsAndLeavesNoFolder() throws Exception {
        // The entry ../../escaped.html would resolve from files/webbundles/2 up to the files
        // folder itself, so it must be rejected and the partly filled folder removed.
        File zip = zip("index.html", "x", "../../escaped.html", "x");
        assertTrue(apply(manifest(2, zip), zip).error.contains("잘못된 경로"));
        assertFalse(bundle(2).exists());
        assertFalse(new File(app.getFilesDir(), "escaped.html").exists());
    }

    @Test
    public void refusesAndKeepsAFileOutsideTheCache() throws Exception {
        File zip = zip("index.html", "x");
        File outside = new File(app.getFilesDir(), "bundle.zip");
        // Moved into the files folder, the file is real but outside the cache, and the refusal
        // must leave it in place.
        assertTrue(zip.renameTo(outside));
        assertEquals("파일 없음", apply(manifest(2, outside), outside).error);
        assertTrue(outside.exists());
    }

    @Test
    public void refusesABundleWithoutIndexHtml() throws Exception {
        // The zip holds content but no index.html at its root.
        File zip = zip("main.html", "x");
        assertTrue(apply(manifest(2, zip), zip).error.contains("index.html 없음"));
        assertFalse(bundle(2).exists());
        assertEquals(0, state().getInteger("pendingBuild").intValue());
    }

    @Test
    public void refusesACallMissingManifestSigOrPath() throws Exception {
        File zip = zip("index.html", "x");
        String manifest = manifest(2, zip);
        // Each of the three keys is dropped in turn from an otherwise valid call, and all three
        // get the same message.
        for (String missing : new String[] {"manifest", "sig", "path"}) {
            JSObject options = options(manifest, zip);
            options.remove(missing);
            assertEquals("값 부족", Host.call(app, "WebUpdater", "apply", options).error);
        }
        // None of the refused calls stores a candidate path.
        assertNull(ota().getString("candPath", null));
    }

    private Host.Reply apply(String manifest, File zip) throws Exception {
        return Host.call(app, "WebUpdater", "apply", options(manifest, zip));
    }

    /**
     * sig is computed over this exact manifest string, so any later edit to the manifest option
     * breaks it.
     */
    private static JSObject options(String manifest, File zip) throws Exception {
        JSObject options = new JSObject();
        options.put("manifest", manifest);
        options.put("sig", sign(manifest));
        options.put("path", "file://" + zip.getAbsolutePath());
        return options;
    }

    private JSObject state() throws Exception {
        return Host.call(app, "WebUpdater", "state", new JSObject()).data;
    }

    /**
     * Mirrors the plug-in's layout of one folder per build under files/webbundles.
     */
    private File bundle(int build) {
        return new File(app.getFilesDir(), "webbundles/" + build);
    }

    private SharedPreferences ota() {
        return app.getSharedPreferences("pocket_ota", Context.MODE_PRIVATE);
    }

    /**
     * Null when never written, and the empty string once a rollback or wipe has reset it.
     */
    private String capPath() {
        return app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null);
    }

    /** Writes a zip into the cache from name and content pairs. */
    private File zip(String... entries) throws Exception {
        // createTempFile gives each zip a unique name in the cache, so several zips in one test
        // don't clash.
        File zip = File.createTempFile("bundle", ".zip", app.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Steps by two, with entries[i] as the name and entries[i + 1] as its text; an odd
            // count fails at i + 1.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * The manifest is hand-built JSON with no spaces, which refusesAManifestChangedAfterSigning
     * relies on when it replaces "build":2.
     */
    private String manifest(int build, File zip) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath()))) {
            // Two lower-case hex digits per byte, giving 64 characters for SHA-256.
            sha.append(String.format("%02x", b));
        }
        // minVersionCode 1 and the app id match the test app, so only the build and the hash vary
        // between tests.
        return "{\"build\":" + build + ",\"minVersionCode\":1,\"app\":\"com.bravivel.chinapocket\",\"sha256\":\""
            + sha + "\"}";
    }

    private static String sign(String manifest) throws Exception {
        // Uses SunEC directly, bypassing the test provider, whose engine cannot sign.
        Signature signer = Signature.getInstance("SHA256withECDSA", "SunEC");
        signer.initSign(publisher.getPrivate());
        signer.update(manifest.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 signature on one line with no trailing newline.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
