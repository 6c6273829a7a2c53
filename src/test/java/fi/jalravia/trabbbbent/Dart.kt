/*
 * Helpers that play the Dart side in tests. launch builds MainActivity and sets it up. The
 * extensions look up a channel's handler by its full name in the messenger's map and call it
 * directly: Answer records what a method call returns, and listen collects events into a list. A
 * name that is not registered, or that belongs to the other kind of channel, fails the cast.
 */
package fi.jalravia.trabbbbent

import android.content.Intent

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// The Dart side's part: reaches the channels through the engine's messenger, as the app does.

/** Starts MainActivity as Android would, with the intent that launches it. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Not null once onCreate has made the engine, which the setup call in launch runs.
 */
val MainActivity.handlers get() = flutterEngine!!.dartExecutor.binaryMessenger.handlers

/** What a method call answered: each success value, or the error code. */
class Answer : MethodChannel.Result {
    val values = ArrayList<Any?>()
    var error: String? = null

    override fun success(result: Any?) {
        values.add(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Only the code is kept; a later error overwrites an earlier one.
        error = errorCode
    }
}

fun MainActivity.call(channel: String, method: String, arguments: Any? = null) = Answer().also {
    (handlers["fi.jalravia.trabbbbent/$channel"] as MethodChannel.MethodCallHandler)
        .onMethodCall(MethodCall(method, arguments), it)
}

/** Subscribes to an event channel; the list gets each event sent after that. */
fun MainActivity.listen(channel: String) = ArrayList<Any?>().also { events ->
    (handlers["fi.jalravia.trabbbbent/$channel"] as EventChannel.StreamHandler).onListen(null) { events.add(it) }
}
