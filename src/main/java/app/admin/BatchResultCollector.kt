/*
 * Gathers result lists from query callbacks into one Vector and hands the combined list to the
 * delegate, with a flag set once any callback delivered null. The delegate runs whenever the batch
 * counter is at or below zero after a call.
 */
package app.admin

import ephemeris.geo.GeoPoint
import java.util.Vector

/**
 * Callback that collects query result batches and forwards the collected
 * results, together with an error flag, to the delegate.
 */
class BatchResultCollector(
    mDelegate: (List<Any?>?, Boolean) -> Unit,
    latLng: GeoPoint,
    index: Int
) : (List<Any?>?) -> Unit {
    private var delegate: (List<Any?>?, Boolean) -> Unit
    private var results: MutableList<Any?>? = Vector<Any?>()
    private var hasError = false
    private var batch = 0
    private val index: Int
    private val latLng: GeoPoint

    init {
        this.delegate = mDelegate
        this.index = index
        this.latLng = latLng.copy()
    }

    override fun invoke(result: List<Any?>?) {
        addResults(result)
    }

    fun addResults(objects: List<Any?>?) {
        if (this.results != null && objects != null && !objects.isEmpty()) {
            this.results!!.addAll(objects)
        }

        // batch starts at 0 and nothing here raises it, so each call takes it below zero and
        // invokes the delegate with the list gathered so far.
        batch -= 1

        // Only a null batch counts as an error. An empty list adds nothing and leaves the flag
        // unchanged.
        if (objects == null) {
            hasError = true
        }

        if (batch <= 0) {
            delegate.invoke(this.results, hasError)
        }
    }
}
