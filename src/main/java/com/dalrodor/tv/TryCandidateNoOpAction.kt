/*
 * A callback that does nothing, for callers that require an action but have nothing to do.
 */
package com.dalrodor.tv

object TryCandidateNoOpAction : () -> Unit {
        override fun invoke() {
        }
    }
