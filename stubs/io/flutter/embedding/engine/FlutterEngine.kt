// Plain stand-in for the Flutter engine: no Dart VM runs; its executor only carries the messenger
// that the channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
