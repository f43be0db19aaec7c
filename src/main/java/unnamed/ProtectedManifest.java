package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed algorithm manifest: schema 2, the package and signer it belongs to, a payload entry
 * per encrypted asset (cipher_bytes, cipher_sha256, plain_sha256) and native_modules with their
 * plain_sha256.
 */
public final class ProtectedManifest {
    public final JSONObject manifest;

    public ProtectedManifest(JSONObject manifest) {
        this.manifest = manifest;
    }

    /**
     * The signature is checked over the exact manifest bytes before they are parsed; then the
     * schema, the package name and the hex SHA-256 of the signing certificate must match.
     */
    public static ProtectedManifest verify(byte[] manifestBytes, byte[] signature, PublicKey publicKey,
                                           String signerDigest, String packageName)
            throws GeneralSecurityException, JSONException {
        Signature verifier = Signature.getInstance("EC".equals(publicKey.getAlgorithm())
                ? "SHA256withECDSA" : "SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(manifestBytes);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("Algorithm manifest signature mismatch");
        }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 2
                || !packageName.equals(manifest.getString("package_name"))
                || !signerDigest.equalsIgnoreCase(manifest.getString("signer_sha256"))) {
            throw new GeneralSecurityException("Algorithm manifest does not belong to this application");
        }
        manifest.getJSONObject("payloads");
        return new ProtectedManifest(manifest);
    }

    public static String toHex(byte[] bytes) {
        return CaptureMeasurementUtils.toHex(bytes);
    }

    public final JSONObject getPayload(String name) throws JSONException {
        return manifest.getJSONObject("payloads").getJSONObject(name);
    }

    /** The associated data a payload is bound to: its package, signer, name and plain hash. */
    public final byte[] buildSignedMessage(String name) throws JSONException {
        return (manifest.getString("package_name") + "\n" + manifest.getString("signer_sha256") + "\n"
                + name + "\n" + getPayload(name).getString("plain_sha256")).getBytes(StandardCharsets.UTF_8);
    }

    public final void verifyAlgorithmPlaintext(String name, byte[] plain)
            throws GeneralSecurityException, JSONException {
        checkHash(plain, getPayload(name).getString("plain_sha256"));
    }

    public final void verifyNativeModule(String name, byte[] library)
            throws GeneralSecurityException, JSONException {
        checkHash(library, manifest.getJSONObject("native_modules").getJSONObject(name).getString("plain_sha256"));
    }

    /** Every plain hash the manifest names; cached kernels outside this set are stale. */
    public final Set<String> collectPlainHashes() throws JSONException {
        Set<String> hashes = new LinkedHashSet<>();
        for (String section : new String[] {"payloads", "native_modules"}) {
            JSONObject entries = manifest.optJSONObject(section);
            if (entries == null) continue;
            for (Iterator<String> names = entries.keys(); names.hasNext(); ) {
                hashes.add(entries.getJSONObject(names.next()).getString("plain_sha256").toLowerCase());
            }
        }
        return hashes;
    }

    public static void checkHash(byte[] bytes, String expected) throws GeneralSecurityException {
        if (!CaptureMeasurementUtils.sha256Hex(bytes).equalsIgnoreCase(expected)) {
            throw new GeneralSecurityException("Algorithm plaintext integrity mismatch");
        }
    }
}
