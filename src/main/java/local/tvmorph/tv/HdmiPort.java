/*
 * Gives an HDMI port number. A physical port from 1 to 99 wins; otherwise a number after "HDMI" in
 * the label is used, so "hdmi-3" gives 3; otherwise the result is 0.
 */
package local.tvmorph.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HdmiPort {
    private static final Pattern LABEL = Pattern.compile("(?i)\\bHDMI\\s*[-:#]?\\s*([0-9]{1,2})\\b");
    private HdmiPort() {}
    static int number(int physicalPort, String label) {
        if (physicalPort > 0 && physicalPort <= 99) return physicalPort;
        Matcher m = LABEL.matcher(label == null ? "" : label);
        if (m.find()) { int parsed = Integer.parseInt(m.group(1)); if (parsed > 0) return parsed; }
        return 0;
    }
}
