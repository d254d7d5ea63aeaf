// Stand-in for the Flutter embedding (not served here): values pass as Java objects, so a codec
// only names how creation arguments would be encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
