/*
 * Content-addressed cache of native kernels. cacheKernel hash-checks the bytes and writes them
 * only when no file of that name exists, via a temporary file and a rename. It then re-verifies
 * the file on disk and deletes cached .so files whose hash is not in currentHashes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.GeneralSecurityException;
import java.util.Set;

/**
 * Verified kernels under codeCache/protected_kernels, one file per plain SHA-256. A cached file is
 * hashed again before every use; files whose hash the manifest no longer names are removed.
 */
public final class ProtectedKernelCache {
    public static File cacheKernel(File codeCacheDir, byte[] library, String expectedSha256,
                                   Set<String> currentHashes) throws IOException, GeneralSecurityException {
        ProtectedManifest.checkHash(library, expectedSha256);
        File directory = new File(codeCacheDir, "protected_kernels");
        CaptureMeasurementUtils.ensureDirectory(directory, "无法创建算法缓存目录：");
        // The name is the lowercased hash. currentHashes must contain expectedSha256 in lowercase,
        // or the sweep below deletes the file this method returns.
        File kernel = new File(directory, expectedSha256.toLowerCase() + ".so");
        if (!kernel.exists()) {
            File temporary = File.createTempFile(".kernel", ".tmp", directory);
            try {
                CaptureMeasurementUtils.writeFileDurably(temporary, library);
                if (!temporary.renameTo(kernel)) {
                    throw new IOException("无法提交算法缓存：" + kernel);
                }
            } finally {
                // After a successful rename the temporary name no longer exists and delete does
                // nothing. After a failure it removes the partial file.
                temporary.delete();
            }
            kernel.setReadOnly();
        }
        // An existing file is hashed again too, so a cache file changed on disk throws
        // GeneralSecurityException instead of being returned.
        verifyCachedKernel(codeCacheDir, kernel, expectedSha256);
        File[] cached = directory.listFiles();
        // listFiles returns null if the directory cannot be read; then nothing is removed.
        for (File file : cached == null ? new File[0] : cached) {
            String name = file.getName();
            if (name.endsWith(".so") && !currentHashes.contains(name.substring(0, name.length() - 3))) {
                file.delete();
            }
        }
        return kernel;
    }

    /** The kernel must be a regular file directly in the cache directory with the expected hash. */
    public static void verifyCachedKernel(File codeCacheDir, File kernel, String expectedSha256)
            throws IOException, GeneralSecurityException {
        // Canonical paths resolve links, so a kernel whose real location is elsewhere fails the
        // parent check. NOFOLLOW_LINKS rejects a kernel path that is itself a link.
        File directory = new File(codeCacheDir, "protected_kernels").getCanonicalFile();
        if (!directory.equals(kernel.getCanonicalFile().getParentFile())
                || !Files.isRegularFile(kernel.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new GeneralSecurityException("Cached kernel outside the protected cache");
        }
        ProtectedManifest.checkHash(Files.readAllBytes(kernel.toPath()), expectedSha256);
    }
}
