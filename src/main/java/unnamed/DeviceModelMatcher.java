/*
 * Decides from the USB ids, the names and the serial whether an attached camera is the supported
 * model.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class DeviceModelMatcher {
    /**
     * The words must stand as separate tokens, because a letter directly before or after them
     * fails the match; input is already lowercased and single-spaced.
     */
    public static final Pattern astraProPattern = Pattern.compile("(?:^|[^a-z])astra\\s+pro(?:$|[^a-z])");
    /**
     * Names matching these variants are rejected even though they also contain the supported name.
     */
    public static final Pattern excludedModelPattern = Pattern.compile("astra\\s+s\\s+pro|astra\\s+pro\\s+[sm](?:$|[^a-z])|astra\\s+mini");

    // Only the given USB vendor/product ids are considered; known serials decide before the name patterns.
    public static boolean isAstraPro(String deviceName, String productName, String serialNumber, int vid, int pid) {
        if (vid != 11205 || pid != 1027) {
            return false;
        }
        // Names are lowercased and runs of underscores or hyphens become spaces, then whitespace
        // runs collapse; for example "A__B-c" becomes "a b c".
        String normalizedDeviceName = deviceName == null ? "" : deviceName.trim().toLowerCase(Locale.ROOT).replaceAll("[_-]+", " ").replaceAll("\\s+", " ");
        String normalizedProductName = productName == null ? "" : productName.trim().toLowerCase(Locale.ROOT).replaceAll("[_-]+", " ").replaceAll("\\s+", " ");
        String normalizedSerial = serialNumber != null ? serialNumber.trim() : "";
        // A serial on this list, or a rejected variant name, returns false before any accepted
        // serial or name pattern is checked.
        if ("18042020314".equals(normalizedSerial) || excludedModelPattern.matcher(normalizedDeviceName).find() || excludedModelPattern.matcher(normalizedProductName).find()) {
            return false;
        }
        if ("17010510506".equals(normalizedSerial) || "17010511041".equals(normalizedSerial)) {
            return true;
        }
        return astraProPattern.matcher(normalizedDeviceName).find() || astraProPattern.matcher(normalizedProductName).find();
    }
}
