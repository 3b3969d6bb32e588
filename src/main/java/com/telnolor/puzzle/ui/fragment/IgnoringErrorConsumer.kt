/*
 * Error consumer that discards every throwable, so failures are ignored.
 */
package com.telnolor.puzzle.ui.fragment

import io.reactivex.functions.Consumer

object IgnoringErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // do nothing
    }
}
