/*
 * Bridges a Flutter findCustomer reply back into a suspended coroutine by resuming the
 * Continuation the caller passed in. A non-null reply map becomes a Customer through fromMap. A
 * null reply, an error or an unimplemented call resumes with null, and the last two are logged.
 */
package com.evvitor.posmobile

import android.util.Log

import com.evvitor.posmobile.db.entity.Customer

import io.flutter.plugin.common.MethodChannel

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class FindCustomerResult(val cont: Continuation<Customer?>): MethodChannel.Result {
    override fun success(result: Any?) {
        if ( result != null ) {
            cont.resume(Customer().fromMap(result as Map<String, Any?>))
        } else {
            cont.resume(null)
        }
    }

    override fun error(error: String, message: String?, details: Any?) {
        Log.e("ACADIA", "Error in findCustomer, ${error}, ${message}, ${details}" )
        cont.resume(null)
    }

    override fun notImplemented() {
        Log.e("ACADIA", "findCustomer not implemented")
        cont.resume(null)
    }
}
