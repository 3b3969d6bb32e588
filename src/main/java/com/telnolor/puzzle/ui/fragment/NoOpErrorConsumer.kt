/*
 * Error consumer whose accept does nothing with the throwable.
 */
package com.telnolor.puzzle.ui.fragment

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        // noop
    }
}
