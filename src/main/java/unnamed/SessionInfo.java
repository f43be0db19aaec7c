package unnamed;

/** The open camera: summary() is the device serial that runs and captures are filed under. */
public final class SessionInfo {
    public final String deviceSerial;
    public final String rgbCameraId;

    public SessionInfo(String deviceSerial, String rgbCameraId) {
        this.deviceSerial = deviceSerial;
        this.rgbCameraId = rgbCameraId;
    }

    public final String summary() {
        return deviceSerial == null ? "" : deviceSerial.trim();
    }
}
