/*
 * Caches JSON catalog arrays on disk, gzipped and then encrypted with AES-GCM, in one file per
 * profile, epoch and key. read decrypts on the caller's thread, returns null on any miss or
 * failure, and deletes files it cannot decode. save serializes writes on one shared background
 * thread, writes through a temporary file and rename, then keeps only the six newest files. reset
 * stores a new random epoch, so later lookups hash to new names and older files stop matching.
 */
package local.tvmorph.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

final class CatalogDisk {
    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    static final long TTL = 30L * 60L * 1000L;
    /**
     * One static thread shared by every instance, so saves never overlap.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    interface Keys { SecretKey get() throws Exception; }

    final Context context;
    final Keys keys;

    CatalogDisk(Context context, Keys keys) {
        this.context = context;
        this.keys = keys;
    }

    /**
     * The value is "first" until reset has run once; with no context it is "test".
     */
    String epoch() {
        return context == null ? "test"
                : context.getSharedPreferences("iptv-metadata", Context.MODE_PRIVATE)
                .getString("epoch", "first");
    }

    void reset() {
        if (context != null) {
            context.getSharedPreferences("iptv-metadata", Context.MODE_PRIVATE)
                    .edit().putString("epoch", UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * The name is "catalog-" plus 64 hex digits of SHA-256 over the schema tag and all three
     * inputs. Changing the tag or any input yields a different file.
     */
    File file(String profile, String epoch, String key) throws Exception {
        File dir = new File(context.getCacheDir(), "tvmorph-catalog");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cache directory unavailable");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("schema2:" + profile + ":" + epoch + ":" + key).getBytes("UTF-8"));
        StringBuilder name = new StringBuilder("catalog-");
        // Masking keeps negative bytes to two digits, e.g. -1 becomes "ff".
        for (byte b : digest) name.append(String.format(Locale.US, "%02x", b & 0xFF));
        return new File(dir, name + ".bin");
    }

    JSONArray read(String profile, String epoch, String key) {
        if (context == null) return null;
        File target = null;
        try {
            target = file(profile, epoch, key);
            // Missing files, files older than TTL and files over 8 MiB are rejected before any
            // decryption; expired files are left in place here.
            if (!target.isFile()
                    || System.currentTimeMillis() - target.lastModified() > TTL
                    || target.length() > 8L * 1024L * 1024L) return null;
            try (InputStream input = new FileInputStream(target)) {
                // The first 12 bytes are the IV that save writes ahead of the ciphertext; the GCM
                // tag length is 128 bits.
                byte[] iv = new byte[12];
                new DataInputStream(input).readFully(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128, iv));
                try (InputStream plain = new GZIPInputStream(new CipherInputStream(input, cipher));
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = plain.read(buffer)) != -1) {
                        // Caps decompressed output at 24 MiB so a small compressed file cannot
                        // expand without bound.
                        if (output.size() + count > 24 * 1024 * 1024) throw new IOException("Catalog too large");
                        output.write(buffer, 0, count);
                    }
                    return new JSONArray(output.toString("UTF-8"));
                }
            }
        } catch (Exception ignored) {
            // Any failure, such as a bad tag, truncation or a JSON parse error, removes the file
            // so the next read misses cleanly.
            if (target != null) target.delete();
            return null;
        }
    }

    void save(String profile, String epoch, String key, JSONArray catalog) {
        if (context == null) return;
        writer.execute(() -> {
            File target = null;
            File temporary = null;
            try {
                target = file(profile, epoch, key);
                temporary = new File(target.getParentFile(),
                        target.getName() + "." + UUID.randomUUID() + ".tmp");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the provider generates a fresh one for each file, which
                // getIV then returns.
                cipher.init(Cipher.ENCRYPT_MODE, keys.get());
                try (OutputStream output = new FileOutputStream(temporary)) {
                    // The IV goes in plain before the encrypted, gzipped payload.
                    output.write(cipher.getIV());
                    // Closing this writer flushes gzip and then the cipher stream, which appends
                    // the GCM tag; the file is complete only after this block ends.
                    try (Writer text = new OutputStreamWriter(new GZIPOutputStream(
                            new CipherOutputStream(output, cipher)), "UTF-8")) {
                        text.write('[');
                        // Each element is read with getJSONObject, so a non-object element throws
                        // and the temporary file is deleted.
                        for (int index = 0; index < catalog.length(); index++) {
                            if (index > 0) text.write(',');
                            text.write(catalog.getJSONObject(index).toString());
                        }
                        text.write(']');
                    }
                }
                // If the rename fails, the temporary file is dropped and any earlier cache file
                // stays.
                if (!temporary.renameTo(target)) temporary.delete();
                File[] files = target.getParentFile().listFiles((ignored, name) ->
                        name.startsWith("catalog-") && name.endsWith(".bin"));
                if (files != null) {
                    Arrays.sort(files, (left, right) ->
                            Long.compare(right.lastModified(), left.lastModified()));
                    // Sorted newest first by modification time, so indexes 6 and up are the oldest
                    // files beyond the six kept.
                    for (int index = 6; index < files.length; index++) files[index].delete();
                }
            } catch (Exception ignored) {
                if (temporary != null) temporary.delete();
            }
        });
    }
}
