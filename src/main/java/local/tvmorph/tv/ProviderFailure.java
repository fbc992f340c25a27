/*
 * Builds the user-facing text for a provider failure. It first walks the exception's cause chain
 * looking for the familiar signs of speaking TLS to a plain-HTTP port, and reports that case with
 * a fixed tagged message. Otherwise it falls back to the exception's own message.
 */
package local.tvmorph.tv;

import java.util.Locale;

final class ProviderFailure {
  /**
   * Checks at most 10 links of the chain, matching case-insensitively. A null message becomes
   * "null" and matches nothing, and a null failure returns false.
   */
  static boolean tlsProtocol(Throwable failure) {
    Throwable current = failure;
    for (int level = 0; current != null && level < 10; level++, current = current.getCause()) {
      String message = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
      if (message.contains("tls packet header") || message.contains("unrecognized ssl message")
          || message.contains("plaintext connection") || message.contains("wrong version number")
          || message.contains("not an ssl/tls record")) return true;
    }
    return false;
  }

  /**
   * A null failure, or a null or blank message, yields the fixed fallback text.
   */
  static String message(Throwable failure) {
    if (tlsProtocol(failure)) {
      return "TLS_PROTOCOL_MISMATCH: السيرفر أو المنفذ لا يدعم HTTPS بهذا العنوان. راجع بروتوكول رابط المزوّد.";
    }
    String message = failure == null ? null : failure.getMessage();
    return message == null || message.trim().isEmpty() ? "تعذّر الاتصال بالمزوّد." : message;
  }
}
