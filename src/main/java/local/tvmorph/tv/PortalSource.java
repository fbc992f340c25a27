/*
 * Connects to a set-top-box style portal over HTTP and turns its replies into catalog rows and
 * playable links. The constructor normalizes the server and MAC, and auth() runs a token handshake
 * and a profile check. The catalog methods call session() first, which re-runs auth() when the
 * token is empty or older than four minutes. Listing calls store each item's playback command in a
 * bounded map. stream() looks the command up there, re-lists to refill it when it is absent, and
 * then asks the portal for a link. auth(), the listing methods and stream() are synchronized on
 * the instance, so they share the token, timestamp and cache under one lock.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Authenticated Stalker Portal source. */
final class PortalSource {
  /**
   * Byte cap on one response body, 24 MiB (25,165,824 bytes), enforced while reading in request().
   */
  private static final int LIMIT = 24 * 1024 * 1024;
  private final String mac;
  private final String endpoint;
  final JSONObject config;
  /**
   * An empty token means there is no session: request() sends no Authorization header and
   * session() forces auth().
   */
  private String token = "";
  /**
   * Wall-clock millis of the last successful auth(); session() compares it against a 240000 ms
   * window.
   */
  private long authenticated;
  /**
   * Maps "kind:id" or "episode:series:id" to the portal's cmd string; insertion order lets
   * remember() evict the oldest entries first.
   */
  private final Map<String,String> commands = new LinkedHashMap<>();

  PortalSource(JSONObject raw) throws Exception {
    raw = normalize(raw);
    config = raw;
    mac = raw.getString("mac");
    String root = raw.getString("server");
    endpoint = root + (root.endsWith("/stalker_portal") ? "/server/load.php" : "/portal.php");
  }

  static JSONObject normalize(JSONObject in) throws Exception {
    JSONObject raw = new JSONObject(in.toString());
    String input = in.optString("server").trim();
    if (!input.contains("://")) input = "http://" + input;
    URI u = new URI(input);
    // A missing scheme becomes the text "null" and fails the list check; embedded credentials, a
    // query or a fragment are also rejected.
    if (!Arrays.asList("http", "https").contains(String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT)) || u.getHost() == null
        || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null)
      throw new IOException("Enter a valid Portal URL including its port.");
    String mac = in.optString("mac").trim().replace('-', ':').toUpperCase(Locale.ROOT);
    if (!mac.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}"))
      throw new IOException("Enter the MAC address registered with your provider: 00:1A:79:12:34:56");
    String path = u.getPath().replaceAll("/+$", "");
    if (path.endsWith("/c")) path = path.substring(0, path.length() - 2);
    // 16 and 11 are the lengths of "/server/load.php" and "/portal.php", so a pasted endpoint URL
    // reduces to its root, which the constructor re-extends.
    if (path.endsWith("/server/load.php")) path = path.substring(0, path.length() - 16);
    else if (path.endsWith("/portal.php")) path = path.substring(0, path.length() - 11);
    // The raw authority keeps the port, username and password are blanked, and publicMode is
    // forced off for every portal entry.
    raw.put("type","portal").put("server", u.getScheme()+"://"+u.getRawAuthority()+path)
      .put("mac", mac).put("username","").put("password","").put("publicMode", false);
    return raw;
  }

  /**
   * Returns the reply's "js" member, which may be an object, an array or a scalar; callers check
   * its shape. Pairs are read two at a time as name and value, so an odd trailing element is
   * dropped.
   */
  private Object request(String type, String action, String... pairs) throws Exception {
    StringBuilder url = new StringBuilder(endpoint).append("?type=").append(Xtream.enc(type))
      .append("&action=").append(Xtream.enc(action)).append("&JsHttpRequest=1-xml");
    for (int i=0;i+1<pairs.length;i+=2)
      url.append('&').append(Xtream.enc(pairs[i])).append('=').append(Xtream.enc(pairs[i+1]));
    HttpURLConnection c=(HttpURLConnection)new URL(url.toString()).openConnection();
    try {
      // Redirects are not followed, so any 3xx reply falls through to the generic "HTTP code"
      // failure below.
      c.setConnectTimeout(8000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(false);
      c.setRequestProperty("User-Agent","Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
      c.setRequestProperty("X-User-Agent","Model: MAG254; Link: WiFi");
      // The portal identifies the device by the MAC cookie; the Authorization header is added only
      // after the handshake has set a token.
      c.setRequestProperty("Cookie","mac="+Xtream.enc(mac)+"; stb_lang=en; timezone=GMT");
      c.setRequestProperty("Referer", config.getString("server")+"/c/");
      if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer "+token);
      int code=c.getResponseCode();
      if (code==401 || code==403) throw new IOException("Portal authorization refused. Check the registered MAC and subscription.");
      if (code != 200) throw new IOException("Portal request failed (HTTP "+code+").");
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      // The size check runs before each write, so the buffer never grows past LIMIT even when the
      // last chunk would cross it.
      try(InputStream in=c.getInputStream()){byte[] b=new byte[8192];int n;while((n=in.read(b))!=-1){if(out.size()+n>LIMIT)throw new IOException("Portal response is too large.");out.write(b,0,n);}}
      Object parsed=new JSONTokener(out.toString("UTF-8")).nextValue();
      if(!(parsed instanceof JSONObject)||!((JSONObject)parsed).has("js"))throw new IOException("Invalid Portal response. Check the full Portal path.");
      Object js=((JSONObject)parsed).opt("js");
      // A missing js, a JSON null or a literal false all mean the portal declined, even when HTTP
      // returned 200.
      if(js==null||js==JSONObject.NULL||Boolean.FALSE.equals(js)) throw new IOException("Portal refused this request. Check provider device requirements.");
      return js;
    } finally { c.disconnect(); }
  }

  /**
   * The token is cleared first so the handshake goes out without the old header. A profile with
   * blocked == 1 or status == 1 fails auth. The returned status takes its name and its live, vod
   * and series flags from config, with defaults of "My Portal" and true.
   */
  synchronized JSONObject auth() throws Exception {
    token=""; Object h=request("stb","handshake","token",""); if(!(h instanceof JSONObject)||(token=((JSONObject)h).optString("token")).isEmpty())throw new IOException("Portal did not return a session token.");
    Object p=request("stb","get_profile","hd","1","stb_type","MAG254","num_banks","2","image_version","218","auth_second_step","0");
    if(!(p instanceof JSONObject))throw new IOException("Portal profile unavailable.");
    if(((JSONObject)p).optInt("blocked",0)==1||((JSONObject)p).optInt("status",0)==1)throw new IOException("Portal subscription is blocked or inactive.");
    authenticated=System.currentTimeMillis(); JSONObject status=new JSONObject().put("connected",true).put("name",config.optString("name","My Portal")).put("status","Active").put("expires","").put("live",config.optBoolean("live",true)).put("vod",config.optBoolean("vod",true)).put("series",config.optBoolean("series",true));
    // Account info is optional; its IOException or unreadable JSON is swallowed. end_date wins over
    // expire_billing_date; a 9–13 digit value goes to "expires", any other text to
    // "providerExpiry".
    try{Object a=request("account_info","get_main_info"); if(a instanceof JSONObject){String e=((JSONObject)a).optString("end_date",((JSONObject)a).optString("expire_billing_date",""));if(e.matches("[0-9]{9,13}"))status.put("expires",e);else if(!e.isEmpty())status.put("providerExpiry",e);}}catch(IOException|org.json.JSONException ignored){}
    return status;
  }

  /**
   * auth() is synchronized too; callers already hold the same lock, so the call re-enters it.
   */
  private void session() throws Exception{ if(token.isEmpty()||System.currentTimeMillis()-authenticated>240000)auth(); }
  /**
   * Anything that is not "live" or "series" maps to "vod", including "episode".
   */
  private String type(String kind){return kind.equals("live")?"itv":kind.equals("series")?"series":"vod";}
  /**
   * Live categories come from get_genres and the rest from get_categories. A js that is not an
   * array gives an empty result, non-object entries are skipped, and the name falls back from
   * title to name.
   */
  synchronized JSONArray categories(String kind) throws Exception{session();Object v=request(type(kind),kind.equals("live")?"get_genres":"get_categories");JSONArray in=v instanceof JSONArray?(JSONArray)v:new JSONArray(),out=new JSONArray();for(int i=0;i<in.length();i++){JSONObject o=in.optJSONObject(i);if(o!=null)out.put(new JSONObject().put("category_id",o.optString("id")).put("category_name",o.optString("title",o.optString("name"))));}return out;}
  /**
   * Accepts either a bare array or an object carrying a "data" array; any other shape yields an
   * empty array.
   */
  private JSONArray data(Object v){return v instanceof JSONArray?(JSONArray)v:v instanceof JSONObject&&((JSONObject)v).optJSONArray("data")!=null?((JSONObject)v).optJSONArray("data"):new JSONArray();}
  /**
   * The page is clamped to at least 1 and an empty category becomes "*". Rows need 1 to 14 digit
   * ids unique within the page. The total never falls below the rows returned: total_items 0 with
   * 14 rows reports 14.
   */
  synchronized JSONObject listPage(String kind,String cat,int page)throws Exception{session();JSONArray out=new JSONArray(),in;Object v=request(type(kind),"get_ordered_list",kind.equals("live")?"genre":"category",cat.isEmpty()?"*":cat,"p",String.valueOf(Math.max(1,page)),"sortby","number");in=data(v);Set<String>seen=new HashSet<>();for(int i=0;i<in.length();i++){JSONObject o=in.optJSONObject(i);if(o==null)continue;String id=o.optString("id");if(!id.matches("[0-9]{1,14}")||!seen.add(id))continue;String cmd=o.optString("cmd");if(!cmd.isEmpty())remember(kind+":"+id,cmd);out.put(new JSONObject().put("id",id).put("name",o.optString("name",o.optString("title","Untitled"))).put("kind",kind).put("category",o.optString("tv_genre_id",o.optString("category_id",cat))).put("icon",o.optString("screenshot_uri",o.optString("logo",o.optString("cover","")))).put("ext","mp4").put("added",o.optLong("added",0)));}return new JSONObject().put("rows",out).put("total",Math.max(v instanceof JSONObject?((JSONObject)v).optInt("total_items",out.length()):out.length(),out.length()));}
  /**
   * Pages are fetched until the row count reaches total_items, which is re-read on every page.
   * Trace: total_items 45 at 14 rows a page stops after page 4 (14, 28, 42, 45). It also stops on
   * an empty page, on a page with no new ids, or on a bare-array reply that has no total; past
   * page 1000 it throws.
   */
  synchronized JSONArray list(String kind,String cat)throws Exception{session();JSONArray out=new JSONArray();Set<String>seen=new HashSet<>();int total=Integer.MAX_VALUE;for(int page=1;out.length()<total;page++){Object v=request(type(kind),"get_ordered_list",kind.equals("live")?"genre":"category",cat.isEmpty()?"*":cat,"p",String.valueOf(page),"sortby","number");JSONArray in=data(v);if(in.length()==0)break;int added=0;for(int i=0;i<in.length();i++){JSONObject o=in.optJSONObject(i);if(o==null)continue;String id=o.optString("id");if(!id.matches("[0-9]{1,14}")||!seen.add(id))continue;added++;String cmd=o.optString("cmd");if(!cmd.isEmpty())remember(kind+":"+id,cmd);out.put(new JSONObject().put("id",id).put("name",o.optString("name",o.optString("title","Untitled"))).put("kind",kind).put("category",o.optString("tv_genre_id",o.optString("category_id",cat))).put("icon",o.optString("screenshot_uri",o.optString("logo",o.optString("cover","")))).put("ext","mp4").put("added",o.optLong("added",0)));}if(added==0||!(v instanceof JSONObject))break;total=((JSONObject)v).optInt("total_items",out.length());if(page>=1000)throw new IOException("Portal catalog exceeded its page limit. Open a category instead.");}return out;}
  /**
   * Re-putting an existing key keeps its original position, so eviction follows first insertion,
   * not last use.
   */
  private void remember(String key,String cmd){commands.put(key,cmd);while(commands.size()>50000)commands.remove(commands.keySet().iterator().next());}
  /**
   * Hashes "series:season:ep" with SHA-256 and reads the first 6 bytes as a 48-bit number, then
   * shifts right 2. The result is at most 70368744177663 (14 digits) and the same for equal
   * inputs, which lets stream() find the key again.
   */
  private String episodeId(String series,String season,String ep)throws Exception{byte[]h=MessageDigest.getInstance("SHA-256").digest((series+":"+season+":"+ep).getBytes("UTF-8"));long v=0;for(int i=0;i<6;i++)v=(v<<8)|(h[i]&0xffL);return String.valueOf(v>>>2);}
  /**
   * Each season's "series" array holds episode numbers, and entries that are not 1–6 digits are
   * skipped. The command is stored with the number after a newline, and stream() splits it back;
   * with no command from the season or the series listing none is stored, so stream() fails.
   */
  synchronized JSONArray episodes(String series)throws Exception{session();JSONArray seasons=data(request("series","get_ordered_list","movie_id",series,"season_id","0","episode_id","0","p","1")),out=new JSONArray();for(int i=0;i<seasons.length();i++){JSONObject s=seasons.optJSONObject(i);if(s==null)continue;JSONArray e=s.optJSONArray("series");if(e==null)continue;String season=s.optString("id","1"),cmd=s.optString("cmd",commands.get("series:"+series));for(int j=0;j<e.length();j++){String num=String.valueOf(e.opt(j));if(!num.matches("[0-9]{1,6}"))continue;String id=episodeId(series,season,num);if(cmd!=null)remember("episode:"+series+":"+id,cmd+"\n"+num);out.put(new JSONObject().put("id",id).put("kind","episode").put("name","S"+season+" E"+num).put("season",season).put("episode",Integer.parseInt(num)).put("seriesId",series).put("category",series).put("ext","mp4"));}}return out;}
  synchronized String stream(JSONObject row)throws Exception{session();String kind=row.optString("kind"),id=row.optString("id"),series=row.optString("seriesId",row.optString("category")),key=kind.equals("episode")?"episode:"+series+":"+id:kind+":"+id;String cmd=commands.get(key);if(cmd==null){if(kind.equals("episode"))episodes(series);else list(kind,row.optString("category"));cmd=commands.get(key);}if(cmd==null||cmd.isEmpty())throw new IOException("Portal playback command unavailable. Refresh this category.");String serie="";int nl=cmd.indexOf('\n');if(nl>=0){serie=cmd.substring(nl+1);cmd=cmd.substring(0,nl);}Object v=request(type(kind.equals("episode")?"vod":kind),"create_link","cmd",cmd,"series",serie,"forced_storage","undefined","disable_ad","0","download","0");String link=(v instanceof JSONObject?((JSONObject)v).optString("cmd"):"").replaceFirst("^(?:ffmpeg|ffrt|auto)\\s+","").trim();URI u=new URI(link);if(!Arrays.asList("http","https").contains(u.getScheme())||u.getHost()==null)throw new IOException("Portal did not return a supported video link.");return link;}
  /**
   * After clearing, the next stream() call misses and re-lists to repopulate the cache.
   */
  void clear(){commands.clear();}
}
