/*
 * Tests the wear channel against the in-memory data layer, whose items and reachable nodes each
 * test reads directly. isWatchConnected must answer true only when a node with the trabbent-watch
 * capability is present. The post methods must store map state and targets as items under fixed
 * paths. Deleting must remove a single target, or with clearTargets every target, while keeping
 * /map/following.
 */
package fi.jalravia.trabbbbent

import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WearTest {
    // The watch side of the data layer.
    private val items = Wearable.getDataClient(RuntimeEnvironment.getApplication()).items

    @Test
    fun watchIsConnectedWhenReachableAtStart() {
        assertEquals(listOf(false), launch().get().call("wear", "isWatchConnected").values)
        Wearable.getCapabilityClient(RuntimeEnvironment.getApplication()).nodes.add(Node("watch", setOf("trabbent-watch")))
        assertEquals(listOf(true), launch().get().call("wear", "isWatchConnected").values)
    }

    @Test
    fun mapStateIsPutForTheWatch() {
        val activity = launch().get()
        // Covers each supported value type: String, Int, Long, Double, Boolean and an Int list;
        // the stored item must equal this map.
        val details = mapOf("name" to "Map", "zoom" to 12, "time" to 5_000_000_000L, "lat" to 60.17, "night" to true, "layers" to listOf(1, 2))
        assertEquals(listOf(null), activity.call("wear", "postMapDetails", details).values)
        activity.call("wear", "postCurrentPosition", mapOf("lat" to 60.2, "lon" to 24.9))
        activity.call("wear", "postFollowingTarget", null)
        // A null following target is stored as an empty string under target.
        assertEquals(mapOf("/map/current" to details, "/map/center" to mapOf("lat" to 60.2, "lon" to 24.9),
                "/map/following" to mapOf("target" to "")), items)

        // A value whose type has no matching put must throw, not be skipped.
        assertThrows(IllegalArgumentException::class.java) {
            activity.call("wear", "postCurrentPosition", mapOf("lat" to listOf<Int>()))
        }
    }

    @Test
    fun targetsArePutAndDeleted() {
        val activity = launch().get()
        activity.call("wear", "postFollowingTarget", "1")
        for (id in 1..3) activity.call("wear", "postTarget", mapOf("id" to id, "name" to "T$id"))
        // Each target is stored at /target/ followed by its id.
        assertEquals(mapOf("id" to 2, "name" to "T2"), items["/target/2"])

        assertEquals(listOf(null), activity.call("wear", "postDeleteTarget", "2").values)
        assertEquals(setOf("/map/following", "/target/1", "/target/3"), items.keys)

        assertEquals(listOf(null), activity.call("wear", "clearTargets").values)
        assertEquals(setOf("/map/following"), items.keys)
        // No method posts several targets in one call.
        assertEquals("Unknown method for the channel", activity.call("wear", "postTargets").error)
    }
}
