/*
 * Decides whether an Android class name looks like a TV input-source selector and ranks how good a
 * match it is. Exclusion words are checked against the whole lowercased name, while inclusion
 * words are checked only against the simple name.
 */
package local.tvmorph.tv;

import java.util.Locale;

final class SourceSelectorPolicy {
    static boolean matches(String className) {
        if (className == null) return false;
        String full = className.toLowerCase(Locale.ROOT);
        int dot = full.lastIndexOf('.');
        String simpleName = full.substring(dot + 1);
        // This runs on the full name, package included, so an excluded word anywhere (for example
        // an ".apps." package segment) rejects the class.
        if (full.matches(".*(factory|reset|recovery|format|wipe|engineering|inputmethod|" +
                "keyboard|languageandinput|externalsources|external_sources|unknown|install|" +
                "specialaccess|permission|applications|\\.apps\\.|test).*")) return false;
        return simpleName.matches(".*(?:inputsource|sourceinput|sourceselect|selectsource|" +
                "sourceswitch|switchsource|sourcepicker|sourcelist|sourcemenu|tvinput|" +
                "inputselect|selectinput|inputswitch|switchinput|inputpicker|inputspanel|" +
                "inputpanel|inputlist|sourceactivity|sourcesactivity).*");
    }

    static int rank(String className) {
        if (!matches(className)) return 0;
        String value = className.toLowerCase(Locale.ROOT);
        // Checked on the full lowercased name: "com.vendor.tv.InputSourceActivity" contains none
        // of these words and no "settings", so it ranks 2.
        if (value.matches(".*(picker|select|menu|switch|list).*")) return 3;
        if (value.contains("settings")) return 1;
        return 2;
    }
}
