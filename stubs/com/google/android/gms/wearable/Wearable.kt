// Plain stand-in for Google Play services' wearable data layer (no Play services or paired watch
// here): one data layer in memory for each application, shared by the app and the watch side.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Task

import java.util.WeakHashMap

object Wearable {
    private val dataClients = WeakHashMap<Context, DataClient>()
    private val capabilityClients = WeakHashMap<Context, CapabilityClient>()

    fun getDataClient(context: Context): DataClient =
        dataClients.getOrPut(context.applicationContext) { DataClient() }

    fun getCapabilityClient(context: Context): CapabilityClient =
        capabilityClients.getOrPut(context.applicationContext) { CapabilityClient() }
}

/**
 * Unlike Play services' DataMap, this is a HashMap, so items compare equal to plain maps.
 */
class DataMap : HashMap<String, Any>() {
    fun putString(key: String, value: String) { this[key] = value }
    fun putInt(key: String, value: Int) { this[key] = value }
    fun putLong(key: String, value: Long) { this[key] = value }
    fun putDouble(key: String, value: Double) { this[key] = value }
    fun putBoolean(key: String, value: Boolean) { this[key] = value }
    fun putIntegerArrayList(key: String, value: ArrayList<Int>) { this[key] = value }
}

class PutDataRequest(val path: String, val dataMap: DataMap) {
    companion object {
        const val WEAR_URI_SCHEME = "wear"
    }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

/** The paths that one put or delete changed, each with its new data, or null where it was deleted. */
class DataEventBuffer(val changes: Map<String, DataMap?>)

class DataClient {
    /** The stored data items by path; the watch side reads them here. */
    val items = LinkedHashMap<String, DataMap>()
    private val listeners = ArrayList<OnDataChangedListener>()

    /**
     * Returns nothing; Play services' putDataItem returns a Task of the stored DataItem.
     */
    fun putDataItem(request: PutDataRequest) {
        items[request.path] = request.dataMap
        changed(mapOf(request.path to request.dataMap))
    }

    /** Removes the item at the uri's path, or with FILTER_PREFIX each item under it; the result is the count. */
    fun deleteDataItems(uri: Uri, filterType: Int): Task<Int> {
        val prefix = uri.path ?: ""
        val removed = items.keys.filter { it == prefix || filterType == FILTER_PREFIX && it.startsWith(prefix) }
        removed.forEach { items.remove(it) }
        if (removed.isNotEmpty()) changed(removed.associateWith { null })
        return Task(removed.size)
    }

    fun addListener(listener: OnDataChangedListener) {
        listeners.add(listener)
    }

    private fun changed(changes: Map<String, DataMap?>) {
        listeners.forEach { it.onDataChanged(DataEventBuffer(changes)) }
    }

    fun interface OnDataChangedListener {
        fun onDataChanged(event: DataEventBuffer)
    }

    companion object {
        const val FILTER_PREFIX = 1
    }
}

/** A device on the data layer with the capabilities it offers. */
class Node(val id: String, val capabilities: Set<String>)

class CapabilityInfo(val nodes: Set<Node>)

class CapabilityClient {
    /** The nodes that can be reached now; the watch side adds itself here. */
    val nodes = ArrayList<Node>()

    /**
     * nodeFilter is ignored here, unlike in Play services.
     */
    fun getCapability(name: String, nodeFilter: Int): Task<CapabilityInfo> =
        Task(CapabilityInfo(nodes.filter { name in it.capabilities }.toSet()))

    companion object {
        /** Every node in the list is reachable, so this filter keeps them all. */
        const val FILTER_REACHABLE = 1
    }
}
