/*
 * Stores VIP as true in shared preferences when the delivered subscription list is non-empty, and
 * false when it is empty.
 */
package com.telnolor.puzzle.ui.activity

import com.telnolor.puzzle.PolySharedPreference
import com.telnolor.puzzle.setVip
import io.reactivex.functions.Consumer

class VideoAvailabilityConsumer : Consumer<List<String>> {
    override fun accept(skuList: List<String>) {
        applyVideoAvailability(skuList)
    }

    private fun applyVideoAvailability(skuList: List<String>) {
        val vip = skuList.isNotEmpty()
        setVip(PolySharedPreference, vip)
    }
}
