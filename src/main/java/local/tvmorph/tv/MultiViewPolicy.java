package local.tvmorph.tv;

/** Pure policy for two, three or four concurrent players. At most one video surface is audible. */
final class MultiViewPolicy {
    static final int COUNT = 4;
    int layout = 0, audio = 0;
    boolean muted = false;

    /**
     * Layouts 0 and 2 show four players, layout 1 two, layout 3 three.
     */
    int visible() { return layout == 1 ? 2 : layout == 3 ? 3 : 4; }

    boolean audible(int index) { return !muted && index == audio && index < visible(); }

    /**
     * Out-of-range indexes are ignored, and a valid one also unmutes.
     */
    void sound(int index) {
        if (index >= 0 && index < visible()) { audio = index; muted = false; }
    }

    /**
     * Unknown layouts become 0. Audio left on a hidden player moves to player 0.
     */
    void layout(int next) {
        layout = next < 0 || next > 3 ? 0 : next;
        if (audio >= visible()) audio = 0;
    }

    /** x, y, width and height as fractions of the screen. */
    float[] rectangle(int index) {
        if (index < 0 || index >= visible()) return new float[]{0f, 0f, 0f, 0f};
        if (layout == 1)
            // Side by side.
            return new float[]{index * 0.5f, 0f, 0.5f, 1f};
        // One half-width player on the left and two stacked players on the right.
        if (layout == 3) return index == 0 ?
                new float[]{0f, 0f, 0.5f, 1f} :
                new float[]{0.5f, (index - 1) * 0.5f, 0.5f, 0.5f};
        // One large top player and three secondary players in a bottom strip.
        if (layout == 2) return index == 0 ? new float[]{0f, 0f, 1f, 0.67f} :
                new float[]{(index - 1) / 3f, 0.67f, 1f / 3f, 0.33f};
        // This is a 2x2 grid; index 3 sits at (0.5, 0.5).
        return new float[]{(index % 2) * 0.5f, (index / 2) * 0.5f, 0.5f, 0.5f};
    }
}
