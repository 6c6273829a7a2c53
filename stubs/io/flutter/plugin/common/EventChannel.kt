// Plain stand-in for Flutter's EventChannel: the stream handler set here is kept on the messenger
// under the channel's name; the Dart side's part subscribes by calling its onListen with a sink.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) {
        messenger.handlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(data: Any?, events: EventSink?)
        fun onCancel(data: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this has success only.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }
}
