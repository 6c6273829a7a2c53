// Stand-in for the class that the Flutter tool generates from the app's plugin list. No plugins are
// declared here, so it registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
