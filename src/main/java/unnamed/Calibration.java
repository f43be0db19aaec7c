package unnamed;

/**
 * The virtual box of a result: eight corners of x, y, z in millimetres, or null without a box, and
 * the pinhole intrinsics that project them into the 640x480 frame.
 */
public final class Calibration {
    public final double[][] box;
    public final double fx;
    public final double fy;
    public final double cx;
    public final double cy;

    public Calibration(double[][] box, double fx, double fy, double cx, double cy) {
        this.box = box;
        this.fx = fx;
        this.fy = fy;
        this.cx = cx;
        this.cy = cy;
    }
}
