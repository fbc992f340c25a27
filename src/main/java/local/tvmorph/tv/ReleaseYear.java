/*
 * Finds a release year from 1900 to 2099 in the first date field that starts with one, and
 * otherwise looks for a bracketed year in the name; it returns "" when none is found.
 */
package local.tvmorph.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReleaseYear {
    static String from(JSONObject info) {
        if (info == null) return "";
        for (String field : new String[] { "year", "releaseDate", "releasedate", "release_date",
                "released", "premiered" }) {
            String value = info.optString(field, "").trim();
            // The year must open the value and be followed by the end, "-", "/" or a space:
            // "2014-05-02" gives 2014, while "20145" gives nothing.
            Matcher match = Pattern.compile("^((?:19|20)[0-9]{2})(?:$|[-/ ])").matcher(value);
            if (match.find()) return match.group(1);
        }
        // Matches "(2019)" or "[2019]" when followed by whitespace or the end of the name.
        Matcher title = Pattern.compile("[\\[(]((?:19|20)[0-9]{2})[\\])](?:\\s|$)")
            .matcher(info.optString("name", ""));
        return title.find() ? title.group(1) : "";
    }
}
