/* Stand-in for Flutter's message codec type: messages pass as objects here, so nothing is encoded. */
package io.flutter.plugin.common;

public interface MessageCodec<T> { }
