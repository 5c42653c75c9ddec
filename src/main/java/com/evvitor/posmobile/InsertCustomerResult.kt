/*
 * Resumes a Continuation<Int?> from a Flutter reply. Success passes on the returned Int, or null.
 * Error and notImplemented resume with null.
 */
package com.evvitor.posmobile

import io.flutter.plugin.common.MethodChannel

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class InsertCustomerResult(val cont: Continuation<Int?>): MethodChannel.Result {
    override fun success(result: Any?) {
        cont.resume(result as Int?)
    }

    override fun error(error: String, message: String?, details: Any?) {
        cont.resume(null)
    }

    override fun notImplemented() {
        cont.resume(null)
    }
}
