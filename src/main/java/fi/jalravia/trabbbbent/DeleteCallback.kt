/*
 * Answers the pending Flutter method call with null once the Wear data-item deletion task
 * finishes, whether it succeeded or failed.
 */
package fi.jalravia.trabbbbent

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodChannel

class DeleteCallback(private val result: MethodChannel.Result) : OnCompleteListener<Int> {
    override fun onComplete(task: Task<Int>) {
        result.success(null)
    }
}
