/*
 * Sorts an input source into "HDMI", "AV" or "TV" from its declared flags, label and input id.
 * passthrough() then decides from that type whether the source is handled as passthrough.
 */
package local.tvmorph.tv;

import java.util.regex.Pattern;

final class TvSourceKind {
    private static final Pattern HDMI_LABEL =
        Pattern.compile("(?i)\\bHDMI(?:\\s*[-:#]?\\s*[0-9]{1,2})?\\b");
    private static final Pattern AV_LABEL =
        Pattern.compile("(?i)^\\s*(?:AV|COMPOSITE|COMPONENT|SCART)" +
            "(?:\\s*[-:#]?\\s*[0-9]{1,2})?(?:\\s|$)");
    // Matches an HDMI token delimited within an input ID.
    private static final Pattern HDMI_ID =
        Pattern.compile("(?i)(?:^|[/_:.-])HDMI[-_:]?[0-9]{1,2}(?:$|[/_:.-])");

    private TvSourceKind() {}

    static String type(boolean declaredHdmi, boolean tvInput,
                       boolean excludeTvInput, String label, String inputId) {
        // HDMI wins over every other clue, including the tuner flag.
        if (declaredHdmi || HDMI_LABEL.matcher(label == null ? "" : label).find()
                || HDMI_ID.matcher(inputId == null ? "" : inputId).find()) {
            return "HDMI";
        }
        if (AV_LABEL.matcher(label == null ? "" : label).find()) return "AV";
        // A tuner input counts as TV unless it is excluded; anything else falls back to AV.
        return tvInput && !excludeTvInput ? "TV" : "AV";
    }

    static boolean passthrough(String sourceType, boolean hdmiUnreadable) {
        // An unreadable HDMI state forces passthrough regardless of type.
        return hdmiUnreadable || !"TV".equals(sourceType);
    }
}
