/*
 * Checks the protected-algorithm code in three areas. Every ProtectedAlgorithms entry point must
 * fail with a message when the protected assets are not available. ProtectedManifest must accept
 * only a manifest whose ECDSA signature, signer hash and package name all match, and must check
 * plaintext against its payload hash. ProtectedKernelCache must store a kernel only under its
 * expected hash and refuse altered or misplaced files. The manifest and kernel tests go through
 * assertRefused, which requires a GeneralSecurityException.
 */
package com.garnonex.astra.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CaptureMeasurementUtils;
import unnamed.ProtectedKernelCache;
import unnamed.ProtectedManifest;

@RunWith(RobolectricTestRunner.class)
public final class ProtectedAlgorithmsTest {
    /**
     * The manifest's plain_sha256 is computed from these bytes, and they are also the kernel
     * written to the cache.
     */
    static final byte[] KERNEL = "kernel bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Call is a lambda target that, unlike Runnable or Supplier, may throw checked exceptions.
     */
    interface Call {
        Object run() throws Exception;
    }

    @Test
    public void everyEntryPointEndsInItsOwnError() {
        Application application = RuntimeEnvironment.getApplication();
        // Python.start may run only once per process, hence the isStarted guard.
        if (!Python.isStarted()) Python.start(new AndroidPlatform(application));
        Call[] calls = {
            () -> ProtectedAlgorithms.decryptAsset("kernel"),
            ProtectedAlgorithms::loadManifest,
            () -> ProtectedAlgorithms.readAsset(4096, "manifest.sig"),
            ProtectedAlgorithms::nativeLibraryPath,
            () -> ProtectedAlgorithms.nativeModulePath("fusion", new byte[4]),
            ProtectedAlgorithms::readConfiguration,
            ProtectedAlgorithms::readNativeManifest,
            ProtectedAlgorithms::readPythonArchive,
            () -> ProtectedAlgorithms.module("android_measurement_bridge"),
        };
        for (Call call : calls) {
            try {
                call.run();
                fail("an entry point succeeded without the protected assets");
            } catch (Exception expected) {
                // Any exception type passes, provided it carries a non-null message.
                assertTrue(expected.toString(), expected.getMessage() != null);
            }
        }
    }

    static JSONObject manifest() throws Exception {
        // plain_sha256 is the hex SHA-256 of KERNEL, so verifyAlgorithmPlaintext accepts KERNEL
        // and refuses any other bytes.
        String plain = CaptureMeasurementUtils.sha256Hex(KERNEL);
        return new JSONObject().put("schema", 2).put("package_name", "com.garnonex.astra.dramedex")
                .put("signer_sha256", "ab12").put("payloads", new JSONObject()
                        .put("kernel", new JSONObject().put("cipher_bytes", 40).put("cipher_sha256", "00").put("plain_sha256", plain)))
                .put("native_modules", new JSONObject());
    }

    @Test
    public void manifestChecksRefuseTamperingAndWrongHashes() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        byte[] text = manifest().toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(text);
        byte[] signature = signer.sign();

        // The manifest holds "ab12" while "AB12" is passed here and still accepted, so the signer
        // hash is compared without regard to case.
        ProtectedManifest verified = ProtectedManifest.verify(text, signature, pair.getPublic(), "AB12",
                "com.garnonex.astra.dramedex");
        verified.verifyAlgorithmPlaintext("kernel", KERNEL);
        assertRefused(() -> {
            verified.verifyAlgorithmPlaintext("kernel", "other bytes".getBytes(StandardCharsets.UTF_8));
            return null;
        });

        // Changing one byte count alters the signed text, so the unchanged signature no longer
        // verifies.
        byte[] tampered = new String(text, StandardCharsets.UTF_8).replace("\"cipher_bytes\":40", "\"cipher_bytes\":41")
                .getBytes(StandardCharsets.UTF_8);
        assertRefused(() -> ProtectedManifest.verify(tampered, signature, pair.getPublic(), "ab12", "com.garnonex.astra.dramedex"));
        // The signature is valid, but the signer hash and then the package name differ from the
        // manifest's, and each mismatch alone is refused.
        assertRefused(() -> ProtectedManifest.verify(text, signature, pair.getPublic(), "cd34", "com.garnonex.astra.dramedex"));
        assertRefused(() -> ProtectedManifest.verify(text, signature, pair.getPublic(), "ab12", "com.other.app"));
    }

    @Test
    public void kernelCacheRefusesAKernelWhoseHashDoesNotMatch() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCodeCacheDir();
        String expected = CaptureMeasurementUtils.sha256Hex(KERNEL);
        // A leftover file named by a different hash sits in protected_kernels; caching the new
        // kernel must delete it.
        File stale = new File(cacheDir, "protected_kernels/" + CaptureMeasurementUtils.sha256Hex(new byte[1]) + ".so");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        // The expected hash must also be in the allowed set for the kernel to be cached.
        File kernel = ProtectedKernelCache.cacheKernel(cacheDir, KERNEL, expected, Set.of(expected));
        assertEquals(KERNEL.length, kernel.length());
        assertTrue("stale kernel removed", !stale.exists());

        // Forged bytes do not hash to the expected value, so they are not cached.
        assertRefused(() -> ProtectedKernelCache.cacheKernel(cacheDir, "forged".getBytes(StandardCharsets.UTF_8),
                expected, Set.of(expected)));
        kernel.setWritable(true);
        // The cached file's content changes after caching, so its hash no longer matches and
        // verification must fail.
        Files.write(kernel.toPath(), "patched kernel".getBytes(StandardCharsets.UTF_8));
        assertRefused(() -> {
            ProtectedKernelCache.verifyCachedKernel(cacheDir, kernel, expected);
            return null;
        });
        // The bytes are correct but the file lies outside protected_kernels, so the location is
        // checked as well as the content.
        File elsewhere = new File(cacheDir, expected + ".so");
        Files.write(elsewhere.toPath(), KERNEL);
        assertRefused(() -> {
            ProtectedKernelCache.verifyCachedKernel(cacheDir, elsewhere, expected);
            return null;
        });
    }

    /**
     * Only a GeneralSecurityException counts as refusal; any other exception is rethrown as an
     * AssertionError so a crash is not mistaken for a refusal.
     */
    static void assertRefused(Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (GeneralSecurityException refused) {
            // refused as it should be
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }
}
