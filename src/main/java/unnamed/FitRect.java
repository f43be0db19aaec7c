package unnamed;

/**
 * Where a source image lands when fitted whole into a view, centred with its aspect ratio kept.
 * mapX and mapY turn 0..1 image coordinates into view coordinates.
 */
public final class FitRect {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public FitRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    // Any zero or negative size gives an empty, invalid mapping.
    public static FitRect fit(float sourceWidth, float sourceHeight, float viewWidth, float viewHeight) {
        if (sourceWidth <= 0f || sourceHeight <= 0f || viewWidth <= 0f || viewHeight <= 0f) {
            return new FitRect(0f, 0f, 0f, 0f);
        }
        float scale = Math.min(viewWidth / sourceWidth, viewHeight / sourceHeight);
        float width = sourceWidth * scale;
        float height = sourceHeight * scale;
        return new FitRect((viewWidth - width) / 2f, (viewHeight - height) / 2f, width, height);
    }

    public final float mapX(float x) {
        return left + x * width;
    }

    public final float mapY(float y) {
        return top + y * height;
    }

    public final boolean isValid() {
        return width > 0f && height > 0f;
    }
}
