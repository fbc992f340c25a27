/*
 * Holds one process-wide store for an IPTV subscription. The account config is kept as
 * AES-GCM-encrypted JSON in a private app file, using a keystore key, and is decrypted lazily into
 * a cached Xtream client. Catalog lists, categories and details are cached in memory and expire
 * after 30 minutes; lists are also read from and saved to CatalogDisk, keyed by profileId and an
 * epoch. Network calls run outside the monitor. Each reader captures the client and revision under
 * the lock and calls check afterwards, so results that span a connect, refresh or clear are
 * rejected with an IOException instead of being cached or returned.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class IptvStore {
  private static IptvStore instance;

  /**
   * Synchronized so that only one instance is ever built; the context of the first caller is the
   * one that is kept.
   */
  static synchronized IptvStore get(Context context) {
    if (instance == null) instance = new IptvStore(context);
    return instance;
  }

  private final Context context;
  private final CatalogDisk disk;
  /**
   * Insertion order lets list() evict the oldest key first, which keeps at most two lists.
   */
  private final Map<String, JSONArray> cache = new LinkedHashMap<>();
  /**
   * One entry per kind, at most three, because categories() accepts only live, vod and series.
   */
  private final Map<String, JSONArray> categoryCache = new HashMap<>();
  /**
   * Bounded to 30 entries by details(), which evicts the oldest insertion first.
   */
  private final Map<String, JSONObject> detailCache = new LinkedHashMap<>();
  /**
   * Serializes list loading so that concurrent callers fetch a missing list once; it is held
   * without the monitor during network and disk work.
   */
  private final Object catalogLock = new Object();
  private Xtream client;
  /**
   * Bumped by refresh; readers compare it in check to detect that the account or caches changed
   * under them.
   */
  private int revision;
  /**
   * Starts at 0, so the first expire() call clears the empty caches and stamps the current time.
   */
  private long cacheAt;

  IptvStore(Context context) {
    this.context = context == null ? null : context.getApplicationContext();
    // The disk cache receives key() as a supplier, so it shares the same keystore key.
    disk = new CatalogDisk(this.context, this::key);
  }

  /**
   * Creates the AES key in the Android keystore on first use, for encryption and
   * decryption with GCM without padding, then returns the same alias every time.
   */
  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    if (!ks.containsAlias("tvmorph.iptv")) {
      KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      g.init(new KeyGenParameterSpec.Builder("tvmorph.iptv", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
      g.generateKey();
    }
    return (SecretKey)ks.getKey("tvmorph.iptv", null);
  }

  /**
   * The cipher picks a fresh IV on every save, and that IV is written before the ciphertext so
   * load() can read it back. The call overwrites the account file but leaves the client unchanged.
   */
  private void save(JSONObject config) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
    try (FileOutputStream out = context.openFileOutput("iptv-account", Context.MODE_PRIVATE)) {
      out.write(c.getIV()); out.write(c.doFinal(config.toString().getBytes("UTF-8")));
    }
  }

  /**
   * Every caller holds this monitor. The method returns the cached client, or else decrypts the
   * file. A missing file, or a GCM tag mismatch in doFinal, throws.
   */
  private Xtream load() throws Exception {
    if (client != null) return client;
    File f = new File(context.getFilesDir(), "iptv-account");
    if (!f.exists()) throw new IOException("أضف اشتراكك من صفحة IPTV على الموبايل الأول.");
    byte[] raw = new byte[(int)f.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) { in.readFully(raw); }
    // File layout: 12-byte GCM IV followed by the ciphertext.
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match the one used when encrypting.
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
    JSONObject config = new JSONObject(new String(c.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), "UTF-8"));
    client = new Xtream(config);
    return client;
  }

  /**
   * Imports only when no account can be loaded; any load failure, such as a missing or
   * undecryptable file, lets the import proceed. The string round-trip keeps the caller's object
   * unmodified, and a profileId is generated only if it is absent.
   */
  synchronized void importPhoneProfile(JSONObject config) throws Exception {
    try { load(); return; } catch (Exception ignored) {}
    if (config == null || config.optString("server").isEmpty()) return;
    JSONObject imported = new JSONObject(config.toString());
    Xtream candidate = new Xtream(imported);
    if (imported.optString("profileId").isEmpty()) imported.put("profileId", UUID.randomUUID().toString());
    save(imported);
    client = candidate;
    refresh();
  }

  /**
   * auth() runs before taking the monitor, so a slow login does not block other calls. Under the
   * lock, an existing account with the same server and user keeps its profileId, so per-profile
   * disk caches and playback data carry over. Otherwise a new UUID is used. The payload itself is
   * modified and saved.
   */
  JSONObject connect(JSONObject payload) throws Exception {
    Xtream candidate = new Xtream(payload);
    JSONObject summary = candidate.auth();
    synchronized(this) {
      String profile = UUID.randomUUID().toString();
      try {
        Xtream current = load();
        if (current.server.equals(candidate.server) && current.user.equals(candidate.user))
          profile = current.config.optString("profileId", profile);
      } catch (Exception ignored) {}
      payload.put("profileId", profile); summary.put("profileId", profile);
      save(payload); client = candidate; refresh(); return summary;
    }
  }

  synchronized JSONObject summary() throws Exception {
    Xtream x = load();
    return new JSONObject().put("configured", true).put("viewerName", UiSettings.prefs(context).getString("viewerName", "Family")).put("viewerId", UiSettings.prefs(context).getString("viewerId", "default")).put("profileId", x.config.optString("profileId", "default"))
      .put("name", x.config.optString("name","My TV")).put("live", x.config.optBoolean("live", true))
      .put("vod", x.config.optBoolean("vod", true)).put("series", x.config.optBoolean("series", true));
  }

  /**
   * Example: list() captures revision 3, then connect() runs refresh() and the revision becomes 4;
   * check then throws instead of caching a list from the old account.
   */
  private void check(Xtream x, int rev) throws IOException {
    if (client != x || revision != rev)
      throw new IOException("المكتبة اتغيرت. جرّب فتح القسم تاني.");
  }

  private void expire() {
    // 1800000 ms is 30 minutes. Only the in-memory caches are cleared; the revision and the disk
    // cache are left alone.
    if (System.currentTimeMillis() - cacheAt > 1800000L) {
      cache.clear(); categoryCache.clear(); detailCache.clear();
      cacheAt = System.currentTimeMillis();
    }
  }

  JSONObject list(JSONObject payload) throws Exception {
    String kind = payload.optString("kind", "live");
    String category = payload.optString("category", "");
    String search = payload.optString("search", "").toLowerCase(Locale.ROOT);
    String key = kind + ":" + category;
    // A search outside episodes ignores the category and scans the whole-kind list, for example
    // the key "vod:", so results cover every category.
    if (!search.isEmpty() && !kind.equals("episode")) { key = kind + ":"; category = ""; }
    Xtream x; int rev; JSONArray source; String epoch;
    synchronized(this) { x = load(); rev = revision; expire(); source = cache.get(key); epoch = disk.epoch(); }
    // The kind is validated only after load(), so a missing account is reported before a bad kind.
    if (!Arrays.asList("live", "vod", "series", "episode").contains(kind))
      throw new IOException("Invalid content type");
    if (!kind.equals("episode") && !x.config.optBoolean(kind, true)) throw new IOException("القسم ده غير مفعّل في إعدادات الاشتراك.");
    if (source == null) synchronized(catalogLock) {
      // Re-checked under catalogLock because a thread that waited here may find the list already
      // loaded by the thread that held the lock.
      synchronized(this) { check(x, rev); source = cache.get(key); }
      if (source == null) {
        // On a disk miss the list is fetched from the network and written back under the same
        // profile, epoch and key.
        source = disk.read(x.config.optString("profileId"), epoch, key);
        if (source == null) {
          source = kind.equals("episode") ? x.episodes(category) : x.list(kind, category);
          disk.save(x.config.optString("profileId"), epoch, key, source);
        }
        synchronized(this) { check(x, rev); cache.put(key, source); while (cache.size() > 2) cache.remove(cache.keySet().iterator().next()); }
      }
    }
    String order = payload.optString("order");
    if (Arrays.asList("recent", "az", "za", "oldest").contains(order)) {
      // "recent" is newest "added" first; items without it count as 0 and sort last. The cached
      // array is left untouched.
      String[] names = new String[source.length()]; long[] added = new long[source.length()];
      for (int i = 0; i < source.length(); i++) { names[i] = source.getJSONObject(i).optString("name"); added[i] = source.getJSONObject(i).optLong("added", 0); }
      JSONArray sorted = new JSONArray(); for (int i : CatalogOrder.indices(names, added, order)) sorted.put(source.getJSONObject(i));
      source = sorted;
    }
    // A fixed page size of 60, with negative pages clamped to 0. Example: page 2 covers indices
    // 120 to 179.
    int page = Math.max(0, payload.optInt("page", 0)), size = 60, start = page * size;
    JSONArray items = new JSONArray(); int matches = 0;
    // Without a search the total is the list length. With a search every match is counted, but
    // only the requested page's slice is decorated.
    if (search.isEmpty()) {
      matches = source.length();
      for (int i = start; i < Math.min(matches, start + size); i++) items.put(decorate(source.getJSONObject(i), x));
    } else {
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.getJSONObject(i);
        if (item.optString("name").toLowerCase(Locale.ROOT).contains(search)) {
          if (matches >= start && items.length() < size) items.put(decorate(item, x));
          matches++;
        }
      }
    }
    // A final check so that no response is returned after the account changed mid-request.
    synchronized(this) { check(x, rev); }
    // Example: page 0 with 130 matches gives 60 < 130, so hasMore is true; page 2 gives 180 < 130,
    // so it is false.
    return new JSONObject().put("items", items).put("total", matches)
      .put("page", page).put("hasMore", (page + 1) * size < matches);
  }

  /**
   * The copy keeps the cached object unchanged. resumeMs comes from PlaybackMemory only for vod
   * and episode items while the resume preference, which defaults to true, is on; otherwise it is
   * 0.
   */
  private JSONObject decorate(JSONObject item, Xtream x) throws Exception {
    JSONObject copy = new JSONObject(item.toString());
    int ms = UiSettings.prefs(context).getBoolean("resume", true) && Arrays.asList("vod", "episode").contains(copy.optString("kind")) ? PlaybackMemory.get(context, PlaybackMemory.key(PlaybackMemory.account(context, x.config.optString("profileId", "default")), copy.optString("kind"), copy.optString("id"))) : 0;
    return copy.put("resumeMs", ms);
  }


  synchronized JSONObject history() throws Exception {
    Xtream x = load();
    return progress(PlaybackHistory.entries(context, x.config.optString("profileId", "default")));
  }

  synchronized JSONObject progress(JSONArray requested) throws Exception {
    Xtream x = load();
    JSONArray items = new JSONArray();
    // Capped at 200 entries; null requests give an empty list, and entries that are not objects
    // are skipped.
    if (requested != null) for (int i = 0; i < Math.min(200, requested.length()); i++) {
      JSONObject item = requested.optJSONObject(i);
      if (item != null) items.put(decorate(item, x));
    }
    return new JSONObject().put("items", items);
  }

  /**
   * Bumping the revision makes every in-flight read fail its check, and the disk cache is reset as
   * well.
   */
  synchronized void refresh() {
    revision++;
    if (client != null) client.clearMetadata();
    cache.clear(); categoryCache.clear(); detailCache.clear(); cacheAt = System.currentTimeMillis();
    disk.reset();
  }

  JSONObject categories(String kind) throws Exception {
    if (!Arrays.asList("live", "vod", "series").contains(kind)) throw new IOException("Invalid category type");
    Xtream x; int rev; JSONArray source;
    synchronized(this) { x = load(); rev = revision; expire(); source = categoryCache.get(kind); }
    // No catalogLock is taken here, so concurrent callers may each fetch the same categories.
    if (source == null) { source = x.categories(kind); synchronized(this) { check(x, rev); categoryCache.put(kind, source); } }
    return new JSONObject().put("items", source);
  }

  JSONObject details(JSONObject request) throws Exception {
    String key = request.optString("kind") + ":" + request.optString("id");
    Xtream x; int rev; JSONObject details;
    synchronized(this) { x = load(); rev = revision; expire(); details = detailCache.get(key); }
    if (details == null) {
      details = x.details(request);
      synchronized(this) { check(x, rev); detailCache.put(key, details); while (detailCache.size() > 30) detailCache.remove(detailCache.keySet().iterator().next()); }
    }
    // Checked again even on a cache hit, so a detail from a replaced account is never returned.
    synchronized(this) { check(x, rev); }
    return decorate(details, x);
  }

  /**
   * EPG results are not cached; only the revision check applies.
   */
  JSONObject epg(String id) throws Exception {
    Xtream x; int rev; synchronized(this) { x = load(); rev = revision; }
    JSONObject result = x.epg(id); synchronized(this) { check(x, rev); } return result;
  }

  /**
   * Runs entirely under the monitor, so a slow stream() call blocks every other synchronized call.
   */
  synchronized String playback(JSONObject req) throws Exception { return load().stream(req); }

  synchronized void clear() {
    if (context != null) context.deleteFile("iptv-account");
    // With the client gone and the file deleted, the next load() throws the missing-account error.
    client = null;
    refresh();
  }
}
