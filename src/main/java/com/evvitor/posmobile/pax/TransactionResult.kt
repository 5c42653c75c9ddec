/*
 * Carries a result and message plus nullable POSLink payment, manage, report or batch responses.
 */
package com.evvitor.posmobile.pax

import com.pax.poslink.BatchResponse
import com.pax.poslink.ManageResponse
import com.pax.poslink.PaymentResponse
import com.pax.poslink.ReportResponse

class TransactionResult(
    var result: String? = null,
    var paymentResponse: PaymentResponse? = null,
    var manageResponse: ManageResponse? = null,
    var reportResponse: ReportResponse? = null,
    var batchResponse: BatchResponse? = null,
    var msg: String? = null,

    ) {
    /**
     * Only result and msg are exported, msg under the key "message"; nulls are kept.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "result" to result,
            "message" to msg,

            )
    }
}
