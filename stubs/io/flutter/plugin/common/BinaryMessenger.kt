// Plain stand-in for Flutter's BinaryMessenger: instead of passing encoded messages to Dart, it keeps
// each channel's handler under the channel's name, so the Dart side's part calls it in-process.
package io.flutter.plugin.common

class BinaryMessenger {
    /** Channel name to its MethodChannel.MethodCallHandler or EventChannel.StreamHandler. */
    val handlers = HashMap<String, Any>()
}
