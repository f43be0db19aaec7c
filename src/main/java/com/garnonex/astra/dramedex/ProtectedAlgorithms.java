/*
 * Verifies that the app is signed by a single certificate, loads a signed manifest from assets
 * against that certificate, and decrypts named payloads such as the kernel library, the config,
 * and the Python archive. Each decryption checks the ciphertext length and SHA-256 against the
 * manifest, derives a key natively from the signer digest and package name, and verifies the
 * plaintext before returning it. The manifest, signer digest, config string, and kernel path are
 * cached in static fields, and decryptAsset() calls loadManifest() first so that signerDigest is
 * set before use. Key and plaintext buffers are zero-filled once they are no longer needed.
 */
package com.garnonex.astra.dramedex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CaptureMeasurementUtils;
import unnamed.ProtectedKernelCache;
import unnamed.ProtectedManifest;
import unnamed.UsbCompat;

/** Loads the signed manifest and decrypts the protected algorithm assets. */
public final class ProtectedAlgorithms {
    public static String configuration;

    public static ProtectedManifest manifest;

    public static byte[] signerDigest;

    public static boolean bootstrapped;

    public static String cachedLibraryPath;

    public static Application currentApplication() {
        // Relies on the Chaquopy platform having been started with an AndroidPlatform.
        return ((AndroidPlatform) Python.getPlatform()).getApplication();
    }

    public static byte[] decryptAsset(String name) throws NameNotFoundException, IOException,
            GeneralSecurityException, JSONException {
        ProtectedManifest packageManifest = loadManifest();
        // The manifest's cipher_bytes is also the read cap, so a larger asset fails in readAsset()
        // before hashing.
        byte[] encrypted = readAsset(packageManifest.getPayload(name).getInt("cipher_bytes"),
                name + ".agcm");
        JSONObject payload = packageManifest.getPayload(name);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encrypted);
        // Both the exact length and the hex SHA-256 must match the manifest entry.
        if (encrypted.length != payload.getLong("cipher_bytes")
                || !payload.getString("cipher_sha256").equals(ProtectedManifest.toHex(digest))) {
            throw new GeneralSecurityException("Algorithm ciphertext integrity mismatch");
        }
        // A null key means the native side rejected this signer and package pair.
        byte[] phoneKey = keyForSigner(signerDigest, currentApplication().getPackageName());
        if (phoneKey == null) {
            throw new SecurityException("Application signature mismatch");
        }
        try {
            // The signed message built for this payload name is passed along with the key to the
            // decryption.
            byte[] plain = CaptureMeasurementUtils.decryptAlgorithmPayload(encrypted, phoneKey,
                    packageManifest.buildSignedMessage(name));
            try {
                packageManifest.verifyAlgorithmPlaintext(name, plain);
                return plain;
            } catch (Exception exception) {
                // Plaintext that fails verification is wiped before the error propagates; on
                // success the caller owns the returned buffer.
                erase(plain);
                throw exception;
            }
        } finally {
            // The key is wiped on every path, including a failed decryption.
            Arrays.fill(phoneKey, (byte) 0);
        }
    }

    public static synchronized ProtectedManifest loadManifest() throws NameNotFoundException,
            IOException, GeneralSecurityException, JSONException {
        if (manifest != null) {
            return manifest;
        }
        Context context = currentApplication();
        // From API 33 the flags come from UsbCompat; older releases request
        // GET_SIGNING_CERTIFICATES directly.
        PackageInfo packageInfo = Build.VERSION.SDK_INT >= 33
                ? context.getPackageManager().getPackageInfo(context.getPackageName(),
                        UsbCompat.packageInfoFlags())
                : context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Only one signing certificate is accepted, and a missing signingInfo is rejected.
        if (packageInfo.signingInfo == null || packageInfo.signingInfo.hasMultipleSigners()) {
            throw new SecurityException("Unsupported application signer");
        }
        Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
        if (signers.length != 1) {
            throw new SecurityException("Missing application signer");
        }
        byte[] certificateBytes = signers[0].toByteArray();
        // The SHA-256 of the certificate becomes signerDigest, and the certificate's public key
        // verifies manifest.sig.
        byte[] signerDigestBytes = MessageDigest.getInstance("SHA-256").digest(certificateBytes);
        PublicKey publicKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificateBytes)).getPublicKey();
        // The manifest is capped at 64 KiB and the signature at 4 KiB.
        ProtectedManifest loaded = ProtectedManifest.verify(readAsset(65536, "manifest.json"),
                readAsset(4096, "manifest.sig"), publicKey,
                ProtectedManifest.toHex(signerDigestBytes), context.getPackageName());
        // The key is derived once to prove this signer is accepted and is then wiped at once.
        byte[] phoneKey = keyForSigner(signerDigestBytes, context.getPackageName());
        if (phoneKey == null) {
            throw new SecurityException("Application signature mismatch");
        }
        Arrays.fill(phoneKey, (byte) 0);
        // The statics are set only after every check passes, so a failed load leaves manifest null
        // and the next call tries again.
        signerDigest = signerDigestBytes;
        manifest = loaded;
        return loaded;
    }

    public static byte[] readAsset(int maximumBytes, String name) throws IOException {
        try (InputStream input = currentApplication().getAssets().open("algorithms/" + name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // This compares against maximumBytes minus read to avoid overflowing total plus
                // read. With a 4096-byte cap and 4000 bytes read so far, a 192-byte chunk throws
                // because 4000 > 3904, while a 96-byte chunk is accepted, reaching the cap
                // exactly.
                if (total > maximumBytes - read) {
                    throw new SecurityException("Oversized protected asset");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            return output.toByteArray();
        }
    }

    public static void erase(byte[] data) {
        if (data != null) Arrays.fill(data, (byte) 0);
    }

    public static synchronized PyObject module(String name) {
        Python python = Python.getInstance();
        // The bootstrap module's install() runs once per process before the first requested module
        // is imported; synchronized keeps it from running twice.
        if (!bootstrapped) {
            PyObject bootstrap = python.getModule("protected_bootstrap");
            bootstrap.callAttr("install");
            bootstrapped = true;
        }
        return python.getModule(name);
    }

    public static synchronized String nativeLibraryPath() throws NameNotFoundException, IOException,
            GeneralSecurityException, JSONException {
        String expected = loadManifest().getPayload("kernel").getString("plain_sha256");
        // A cached path is checked again against the manifest hash on every call before it is
        // returned.
        if (cachedLibraryPath != null) {
            File cachedKernel = new File(cachedLibraryPath);
            ProtectedKernelCache.verifyCachedKernel(currentApplication().getCodeCacheDir(),
                    cachedKernel, expected);
            return cachedLibraryPath;
        }
        long start = SystemClock.elapsedRealtime();
        byte[] library = decryptAsset("kernel");
        try {
            // The decrypted kernel is written into the code cache directory under its expected
            // hash, and the buffer is wiped afterwards.
            cachedLibraryPath = ProtectedKernelCache.cacheKernel(
                    currentApplication().getCodeCacheDir(), library, expected,
                    loadManifest().collectPlainHashes()).toString();
            Log.i("AlgorithmProtection", "schema=2; signed_manifest=true; "
                    + "verified_kernel=true; load_ms=" + (SystemClock.elapsedRealtime() - start));
            return cachedLibraryPath;
        } finally {
            Arrays.fill(library, (byte) 0);
        }
    }

    public static synchronized String nativeModulePath(String name, byte[] library)
            throws NameNotFoundException, IOException, GeneralSecurityException, JSONException {
        ProtectedManifest packageManifest = loadManifest();
        try {
            // The module bytes must pass the manifest check before they are cached under the
            // module's plain_sha256.
            packageManifest.verifyNativeModule(name, library);
            JSONObject payload = packageManifest.manifest.getJSONObject("native_modules")
                    .getJSONObject(name);
            return ProtectedKernelCache.cacheKernel(currentApplication().getCodeCacheDir(),
                    library, payload.getString("plain_sha256"),
                    packageManifest.collectPlainHashes()).toString();
        } catch (Throwable throwable) {
            erase(library);
            throw throwable;
        } finally {
            // The caller's library array is zeroed on every outcome.
            Arrays.fill(library, (byte) 0);
        }
    }

    private static native byte[] keyForSigner(byte[] signerDigest, String packageName);

    public static synchronized String readConfiguration()
            throws NameNotFoundException, IOException, GeneralSecurityException,
            JSONException {
        // The config is decrypted only once, then kept as a String while its byte buffer is wiped.
        if (configuration == null) {
            byte[] value = decryptAsset("config");
            try {
                configuration = new String(value, StandardCharsets.UTF_8);
            } finally {
                Arrays.fill(value, (byte) 0);
            }
        }
        return configuration;
    }

    public static String readNativeManifest()
            throws NameNotFoundException, IOException, GeneralSecurityException,
            JSONException {
        return loadManifest().manifest.getJSONObject("native_modules").toString();
    }

    public static byte[] readPythonArchive()
            throws NameNotFoundException, IOException, GeneralSecurityException,
            JSONException {
        // The caller receives the decrypted archive and is responsible for erasing it.
        return decryptAsset("python");
    }

    static {
        // The static initializer loads the library that backs keyForSigner before any method of
        // the class can run.
        System.loadLibrary("algorithm_guard");
    }
}
