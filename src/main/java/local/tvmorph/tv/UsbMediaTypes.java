/*
 * Picks a media MIME type for a file. It returns the provider's type when that is video, audio or
 * image, and otherwise guesses from the filename extension. A null result means the file is not
 * recognised as media.
 */
package local.tvmorph.tv;

import java.util.Locale;

final class UsbMediaTypes {
  static String resolve(String providerType, String name) {
    // The provider type is lowercased so "VIDEO/MP4" still matches the video/ prefix.
    String type = providerType == null ? "" : providerType.toLowerCase(Locale.ROOT);
    if (type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("image/")) return type;

    String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
    // Example: "Trip.Part1.MKV" lowercases to "trip.part1.mkv", the last dot gives "mkv", and the
    // result is "video/x-matroska"; a name with no dot returns null.
    int dot = lower.lastIndexOf('.');
    String extension = dot < 0 ? "" : lower.substring(dot + 1);
    if (extension.isEmpty()) return null;
    // Each list is padded with spaces and the extension is wrapped in spaces, so only whole
    // entries match: "p4" does not match inside "mp4".
    if (" mp4 m4v mkv avi mov webm ts tp trp mts m2ts mpg mpeg mpe m2v vob vro wmv asf flv 3gp 3g2 divx ogv rm rmvb ".contains(" " + extension + " ")) {
      if (extension.equals("mkv")) return "video/x-matroska";
      if (extension.equals("ts") || extension.equals("m2ts") || extension.equals("mts")) return "video/mp2t";
      if (extension.equals("mp4") || extension.equals("m4v")) return "video/mp4";
      return "video/*";
    }
    if (" mp3 aac m4a wav flac ogg oga opus wma aif aiff ac3 eac3 dts ape alac ".contains(" " + extension + " ")) {
      return "audio/*";
    }
    if (" jpg jpeg png webp bmp gif heic heif avif tif tiff ".contains(" " + extension + " "))
      return "image/*";
    return null;
  }

  private UsbMediaTypes() { }
}
