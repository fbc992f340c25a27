/*
 * Reads a provider's JSON array one element at a time and copies only a fixed set of field names
 * into a small JSONObject per element. It then hands that object to a caller-supplied mapper and
 * collects what the mapper returns. A positive limit ends reading as soon as that many rows are
 * held, and the result then stays marked incomplete. Structural errors from the reader or from
 * org.json are rethrown as IOException.
 */
package local.tvmorph.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Streams one provider catalog array without building a single massive JSONObject. */
final class ProviderCatalog {
  /**
   * Keys outside this set are skipped unread, so large unused values never reach memory as JSON
   * objects.
   */
  private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
    "stream_id", "series_id", "name", "category_id", "added", "last_modified",
    "rating", "rating_5based", "container_extension", "direct_source",
    "cover_big", "cover", "stream_icon", "movie_image", "logo", "logo_url",
    "tvg-logo", "image", "backdrop_path", "backdrop", "year", "releaseDate", "releasedate", "release_date", "released", "premiered"));

  /**
   * Returning null drops the element; it is then counted neither in rows nor in total.
   */
  interface Row { JSONObject map(JSONObject raw) throws JSONException; }

  static final class Result {
    final JSONArray rows = new JSONArray();
    int total;
    /**
     * Set only after the closing bracket of the array is consumed; an early return on the limit
     * leaves it false.
     */
    boolean complete;
  }

  /**
   * A limit of zero or less reads the whole array.
   */
  static Result read(InputStream stream, int limit, Row mapper) throws IOException {
    Result result = new Result();
    try (JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"))) {
      reader.beginArray();
      while (reader.hasNext()) {
        // Non-object elements of the array, such as strings or nested arrays, are skipped.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue; }
        JSONObject raw = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
          String name = reader.nextName();
          if (!FIELDS.contains(name)) { reader.skipValue(); continue; }
          JsonToken token = reader.peek();
          // Numbers are read as their text, so every kept value is a String in the raw object.
          if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            String value = reader.nextString();
            if (value.length() > 65536) throw new IOException("Provider catalog field too large.");
            raw.put(name, value);
          } else if (name.equals("backdrop_path") && token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            String backdrop = "";
            while (reader.hasNext()) {
              if (backdrop.isEmpty() && reader.peek() == JsonToken.STRING) backdrop = reader.nextString();
              else reader.skipValue();
            }
            reader.endArray();
            raw.put(name, backdrop);
          } else {
            reader.skipValue();
          }
        }
        reader.endObject();
        JSONObject row = mapper.map(raw);
        if (row == null) continue;
        result.total++;
        if (limit <= 0 || result.rows.length() < limit) result.rows.put(row);
        // Stop early once the limit is reached; the result stays marked incomplete.
        if (limit > 0 && result.rows.length() >= limit) return result;
      }
      reader.endArray();
      result.complete = true;
      // Trailing content after the array is rejected, even though complete has already been set.
      if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Provider returned invalid JSON.");
    } catch (IllegalStateException | JSONException e) {
      throw new IOException("Provider returned invalid JSON.", e);
    }
    return result;
  }
}
