package unnamed;

/**
 * One paired frame: 640x480 depth in millimetres with its timestamps, and the JPEG of the RGB
 * frame paired with it. The arrays are stored as given.
 */
public final class DepthFrame {
    public final short[] depthMm;
    public final long depthHostTimestampNs;
    public final long depthSensorTimestamp;
    public final int depthFrameIndex;
    public final byte[] rgbJpeg;
    public final long rgbHostTimestampNs;
    public final long rgbSensorTimestamp;
    public final boolean rgbSourceMirrored;
    public final String rgbOrientationProfile;

    public DepthFrame(short[] depthMm, long depthHostTimestampNs, long depthSensorTimestamp,
                      int depthFrameIndex, byte[] rgbJpeg, long rgbHostTimestampNs,
                      long rgbSensorTimestamp, boolean rgbSourceMirrored,
                      String rgbOrientationProfile) {
        this.depthMm = depthMm;
        this.depthHostTimestampNs = depthHostTimestampNs;
        this.depthSensorTimestamp = depthSensorTimestamp;
        this.depthFrameIndex = depthFrameIndex;
        this.rgbJpeg = rgbJpeg;
        this.rgbHostTimestampNs = rgbHostTimestampNs;
        this.rgbSensorTimestamp = rgbSensorTimestamp;
        this.rgbSourceMirrored = rgbSourceMirrored;
        this.rgbOrientationProfile = rgbOrientationProfile;
    }
}
