/*
 * Works out the size a video view should have inside the available area for the fit, fill and
 * stretch modes.
 */
package local.tvmorph.tv;

public final class VideoSizing {
    public static int[] measure(String scale, int width, int height, int videoWidth, int videoHeight) {
        width = Math.max(1, width); height = Math.max(1, height);
        videoWidth = Math.max(1, videoWidth); videoHeight = Math.max(1, videoHeight);
        if (scale.equals("stretch")) return new int[]{width, height};
        // Fill scales by the larger ratio and crops. Any other mode fits by the smaller ratio. For
        // a 1920x1080 area and a 640x480 video, fit gives 2.25 → 1440x1080 and fill gives 3 →
        // 1920x1440.
        double factor = scale.equals("fill") ? Math.max(width / (double) videoWidth, height / (double) videoHeight)
            : Math.min(width / (double) videoWidth, height / (double) videoHeight);
        return new int[]{Math.max(1, (int) (videoWidth * factor)), Math.max(1, (int) (videoHeight * factor))};
    }
}
