/*
 * Applies parental rules kept as one JSON document in private SharedPreferences. sync replaces the
 * stored "scopes" object. Reads pick the scope named by the current IptvStore profileId (default
 * "default") plus "@default"; its "enabled" flag and its "rules" object, keyed by item or category
 * keys, drive restricted, deadline and filter. Any read or parse failure counts as no rules, so
 * content is shown rather than blocked.
 */
package local.tvmorph.tv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class IptvParentalStore {
    private static final String NAME = "morph-iptv-parental";

    private static JSONObject state(Context context){try{String scope=IptvStore.get(context).summary().optString("profileId","default")+"@default";JSONObject scopes=new JSONObject(context.getSharedPreferences(NAME,Context.MODE_PRIVATE).getString("scopes","{}"));JSONObject state=scopes.optJSONObject(scope);return state==null?new JSONObject():state;}catch(Exception e){return new JSONObject();}}
    /**
     * Builds three rule keys for an item: "kind:id"; "category:" with the kind (episodes mapped to
     * series) and the first present of seriesCategory, category_id and category; and, for episodes
     * only, "series:" plus seriesId or category. Other kinds get an empty third key.
     */
    private static String[] keys(JSONObject item){String kind=item.optString("kind"),id=item.optString("id"),category=item.optString("seriesCategory",item.optString("category_id",item.optString("category")));return new String[]{kind+":"+id,"category:"+(kind.equals("episode")?"series":kind)+":"+category,kind.equals("episode")?"series:"+item.optString("seriesId",item.optString("category")):""};}
    /**
     * A hidden rule restricts whether or not the scope is enabled. Locked, or an until time that
     * has passed, restricts only when enabled: until 1000 at current time 2000 restricts, while
     * until 0 never does. The first matching key returns true.
     */
    static boolean restricted(Context context,JSONObject item){JSONObject state=state(context),rules=state.optJSONObject("rules");if(rules==null)return false;for(String key:keys(item)){JSONObject rule=rules.optJSONObject(key);if(rule!=null&&(rule.optBoolean("hidden")||state.optBoolean("enabled")&&(rule.optBoolean("locked")||rule.optLong("until",0)>0&&System.currentTimeMillis()>=rule.optLong("until"))))return true;}return false;}
    /**
     * Returns the earliest until still in the future among the item's keys, or 0 when disabled,
     * without rules or with none pending; untils 5000 and 3000 at time 1000 give 3000.
     */
    static long deadline(Context context,JSONObject item){JSONObject state=state(context),rules=state.optJSONObject("rules");if(!state.optBoolean("enabled")||rules==null)return 0;long earliest=0;for(String key:keys(item)){JSONObject rule=rules.optJSONObject(key);long until=rule==null?0:rule.optLong("until",0);if(until>System.currentTimeMillis()&&(earliest==0||until<earliest))earliest=until;}return earliest;}
    /**
     * Null input, text over two million characters and malformed JSON are ignored; otherwise the
     * whole scopes map is overwritten, written asynchronously by apply.
     */
    static void sync(Context context,String json){if(json==null||json.length()>2_000_000)return;try{JSONObject scopes=new JSONObject(json).optJSONObject("scopes");if(scopes!=null)context.getSharedPreferences(NAME,Context.MODE_PRIVATE).edit().putString("scopes",scopes.toString()).apply();}catch(Exception ignored){}}

    private static JSONObject rules(Context context) {
        try {
            String scope = IptvStore.get(context).summary().optString("profileId", "default") + "@default";
            JSONObject scopes = new JSONObject(context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("scopes", "{}"));
            JSONObject item = scopes.optJSONObject(scope);
            // Can return null when the scope exists without rules; hidden treats null as no rule.
            return item == null ? new JSONObject() : item.optJSONObject("rules");
        } catch (Exception ignored) { return new JSONObject(); }
    }
    private static boolean hidden(JSONObject rules, String key) {
        JSONObject rule = rules == null ? null : rules.optJSONObject(key);
        return rule != null && rule.optBoolean("hidden");
    }
    /**
     * Returns a new array of the items that are not hidden; locks and time limits are not applied
     * here. With category true, each item is keyed "category:" plus kind plus category_id (or id);
     * otherwise it uses the same keys as keys(), with the item's kind falling back to the
     * argument.
     */
    static JSONArray filter(Context context, JSONArray input, String kind, boolean category) {
        JSONObject rules = rules(context);
        JSONArray output = new JSONArray();
        if (input == null) return output;
        for (int index = 0; index < input.length(); index++) {
            JSONObject item = input.optJSONObject(index);
            // Entries that are not JSON objects are dropped.
            if (item == null) continue;
            String type = item.optString("kind", kind), id = item.optString("id", item.optString("category_id")), group = item.optString("category_id", item.optString("category"));
            String mapped = type.equals("episode") ? "series" : type;
            boolean hide = category
                    ? hidden(rules, "category:" + kind + ":" + item.optString("category_id", id))
                    : hidden(rules, type + ":" + id) || hidden(rules, "category:" + mapped + ":" + group)
                    || type.equals("episode") && hidden(rules, "series:" + item.optString("seriesId", group));
            if (!hide) output.put(item);
        }
        return output;
    }
}
