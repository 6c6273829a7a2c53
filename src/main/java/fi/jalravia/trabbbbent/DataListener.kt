/*
 * Registered as a Wear data-change listener, and it ignores every data event it receives.
 */
package fi.jalravia.trabbbbent

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEventBuffer

object DataListener: DataClient.OnDataChangedListener {
    override fun onDataChanged(event: DataEventBuffer) {
        // Do nothing
    }
}
