package unnamed;

/** The open camera: summary() is the device serial that runs and captures are filed under. */
public final class SessionInfo {
    public final String deviceSerial;

    public SessionInfo(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public final String summary() {
        return deviceSerial == null ? "" : deviceSerial.trim();
    }
}
