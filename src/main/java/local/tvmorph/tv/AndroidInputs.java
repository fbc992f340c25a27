/*
 * Builds a JSON list of the device's TV inputs, keeping only those it can classify as HDMI, AV,
 * COMP, VGA, DVI, TV or EXTERNAL. collect takes one snapshot from TvInputManager and first gathers
 * the packages that publish HDMI-like inputs. It then classifies each input with kind, derives a
 * port number, title and connection state, drops HDMI children of listed HDMI parents, and sorts
 * the result. diagnostics and find both rebuild the list through collect.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidInputs {
/**
 * A null label or a runtime failure yields "", so callers can run string matches without null
 * checks.
 */
static String label(Context context, TvInputInfo input){String label = ""; try { CharSequence name = input.loadLabel(context); label = name == null ? "" : name.toString().trim(); } catch (RuntimeException ignored){} return label; }
static String provider(TvInputInfo input){ return input.getServiceInfo() == null ? "" : input.getServiceInfo().packageName; }
/**
 * Any runtime failure, for example while checking an empty provider, counts as no hardware
 * permission.
 */
static boolean hardware(Context context, TvInputInfo input){ try { return context.getPackageManager().checkPermission("android.permission.TV_INPUT_HARDWARE", provider(input)) == PackageManager.PERMISSION_GRANTED; } catch (RuntimeException ignored){ return false; } }
/**
 * The order of checks matters: explicit hardware types map directly, name-based guesses come next,
 * then tuner rules, and a passthrough fallback. An empty result tells collect to drop the input.
 */
static String kind(Context context, TvInputInfo input, Set<String> hdmiProviders){
 String source = label(context, input), id = input.getId();
 // The custom label is appended so that the patterns below search both names.
 try { CharSequence custom = input.loadCustomLabel(context); if (custom != null) source += " " + custom; } catch (RuntimeException ignored){}
 int type = input.getType();
 if (type == TvInputInfo.TYPE_HDMI) return "HDMI";
 if (type == TvInputInfo.TYPE_COMPOSITE || type == TvInputInfo.TYPE_SVIDEO || type == TvInputInfo.TYPE_SCART) return "AV";
 if (type == TvInputInfo.TYPE_COMPONENT) return "COMP"; if (type == TvInputInfo.TYPE_VGA) return "VGA"; if (type == TvInputInfo.TYPE_DVI) return "DVI";
 String guess = TvSourceKind.type(false, type == TvInputInfo.TYPE_TUNER, input.isPassthroughInput(), source, id);
 // A name-based HDMI guess is accepted only when a port number, passthrough or the hardware
 // permission backs it up.
 if ("HDMI".equals(guess) && (HdmiPort.number(0, source) > 0 || HdmiPort.number(0, id) > 0 || input.isPassthroughInput() || hardware(context, input))) return "HDMI";
 // This matches "AV", "AV-1 box" or "SCART 12" but not "AVR", because the prefix must be followed
 // by whitespace or the end. COMPONENT names land in "AV", not "COMP".
 if (source.matches("(?i)^\\s*(AV|COMPOSITE|COMPONENT|SCART)(\\s*[-:#]?\\s*[0-9]{1,2})?(\\s|$).*")) return "AV";
 // A tuner counts as TV when its package holds the hardware permission, also serves HDMI-like
 // inputs, or its id ends like ".../HW3".
 if (type == TvInputInfo.TYPE_TUNER && (hardware(context, input) || hdmiProviders.contains(provider(input)) || id.matches(".*/HW[0-9]+$"))) return "TV";
 if (input.isPassthroughInput()) return "EXTERNAL";
 try {
 // This is the last resort for tuners from system packages whose whole trimmed label starts with
 // one of the listed TV words. A failed package lookup is swallowed and gives "".
 if (type == TvInputInfo.TYPE_TUNER && (context.getPackageManager().getApplicationInfo(provider(input),0).flags & ApplicationInfo.FLAG_SYSTEM)!=0 && source.trim().matches("(?i)(live\\s*tv|tv|dtv|atv|digital\\s*tv|analog\\s*tv|tuner|antenna|تلفزيون|التلفزيون|قنوات)(?:\\s.*)?")) return "TV";
 } catch(Exception ignored){}
 return "";
}
static JSONArray collect(Context c) throws Exception { TvInputManager manager=(TvInputManager)c.getSystemService(Context.TV_INPUT_SERVICE); JSONArray out=new JSONArray();
// A failure while listing inputs is treated as an empty list rather than an error.
if(manager==null)return out; List<TvInputInfo> snapshot; try{snapshot=manager.getTvInputList();}catch(RuntimeException ignored){snapshot=Collections.emptyList();}
// This first pass lets kind see whether a tuner's package also publishes passthrough hardware-type
// inputs or inputs whose label or id carries an HDMI port number.
Set<String> hdmiProviders=new HashSet<>(); for(TvInputInfo input:snapshot)if((input.getType()>=TvInputInfo.TYPE_COMPOSITE&&input.getType()<=TvInputInfo.TYPE_HDMI&&input.isPassthroughInput())||HdmiPort.number(0,label(c,input))>0||HdmiPort.number(0,input.getId())>0)hdmiProviders.add(provider(input));
// Keyed by id, so a repeated id keeps the last entry in its first position.
Map<String,JSONObject> byId=new LinkedHashMap<>();
// A runtime failure drops only the current input.
for(TvInputInfo input:snapshot){try{ String type=kind(c,input,hdmiProviders); if(type.isEmpty())continue;
 String nativeTitle=label(c,input); String custom=""; try{CharSequence cc=input.loadCustomLabel(c); custom=cc==null?"":cc.toString().trim();}catch(RuntimeException ignored){}
 // The port is taken from the native label first, then the id, then the custom label; non-HDMI
 // inputs keep 0.
 int number=type.equals("HDMI")?HdmiPort.number(0,nativeTitle):0; if(type.equals("HDMI")&&number==0)number=HdmiPort.number(0,input.getId()); if(type.equals("HDMI")&&number==0)number=HdmiPort.number(0,custom);
 // The custom label wins. Otherwise an HDMI input whose port resolved to 2 becomes "HDMI 2", or
 // plain "HDMI" without a port, and a TV input with no title or "Tuner" becomes "Live TV".
 String title=custom.isEmpty()?nativeTitle:custom; if(type.equals("HDMI")&&custom.isEmpty()) title=number>0?"HDMI "+number:"HDMI"; if(type.equals("TV")&&(title.isEmpty()||title.equalsIgnoreCase("Tuner")))title="Live TV";
 // The state stays -1 when the query fails, so such inputs report connected false.
 int st=-1; try{st=manager.getInputState(input.getId());}catch(RuntimeException ignored){}
 byId.put(input.getId(),new JSONObject().put("id",input.getId()).put("type",type).put("number",number).put("title",title).put("nativeTitle",nativeTitle).put("parentId",input.getParentId()==null?"":input.getParentId()).put("passthrough",!type.equals("TV")).put("connected",st==TvInputManager.INPUT_STATE_CONNECTED||st==TvInputManager.INPUT_STATE_CONNECTED_STANDBY).put("inputState",st));
}catch(RuntimeException ignored){} }
// Skip HDMI inputs whose parent is itself a listed HDMI input.
List<JSONObject> sorted=new ArrayList<>(); for(JSONObject candidate:byId.values()){ JSONObject parent=byId.get(candidate.optString("parentId")); if(parent!=null&&"HDMI".equals(parent.optString("type"))&&"HDMI".equals(candidate.optString("type")))continue; sorted.add(candidate);}
// TV comes first, then the other types alphabetically (AV, COMP, DVI, EXTERNAL, HDMI, VGA). Within
// a type, the order is by number, then case-insensitive title, then id.
Collections.sort(sorted,(a,b)->{String ta=a.optString("type"),tb=b.optString("type"); if(ta.equals(tb)){int n=Integer.compare(a.optInt("number"),b.optInt("number")); if(n!=0)return n; int t=a.optString("title").compareToIgnoreCase(b.optString("title")); return t==0?a.optString("id").compareTo(b.optString("id")):t;} return ta.equals("TV")?-1:tb.equals("TV")?1:ta.compareTo(tb);});
for(JSONObject v:sorted)out.put(v); return out; }
/**
 * The raw rows list every reported input with its integer type. Unlike in collect, a failure from
 * getTvInputList propagates here.
 */
static JSONObject diagnostics(Context c) throws Exception { JSONObject d=new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT).put("sources", collect(c)); JSONArray rows=new JSONArray(); TvInputManager manager=(TvInputManager)c.getSystemService(Context.TV_INPUT_SERVICE); if(manager!=null) for(TvInputInfo input:manager.getTvInputList()) rows.put(new JSONObject().put("id",input.getId()).put("label",label(c,input)).put("type",input.getType()).put("passthrough",input.isPassthroughInput()).put("hardwarePermission",hardware(c,input)).put("parentId",input.getParentId()==null?"":input.getParentId())); return d.put("reported", rows); }
/**
 * Each call rebuilds the full list. It returns null when the id was dropped or is absent.
 */
static JSONObject find(Context c,String id)throws Exception{JSONArray a=collect(c); for(int i=0;i<a.length();i++) if(a.getJSONObject(i).optString("id").equals(id)) return a.getJSONObject(i); return null;}
private AndroidInputs(){}
}
