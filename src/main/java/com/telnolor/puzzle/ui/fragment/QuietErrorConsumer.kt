/*
 * Error consumer that swallows any throwable without logging or rethrowing.
 */
package com.telnolor.puzzle.ui.fragment

import io.reactivex.functions.Consumer

object QuietErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // swallow
    }
}
