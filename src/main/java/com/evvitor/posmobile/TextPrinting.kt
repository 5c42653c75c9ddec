/*
 * Groups an operation kind enum with a print outcome holder that converts to a map keyed result
 * and message.
 */
package com.evvitor.posmobile

class TextPrinting {


    enum class OPERATION_TYPE {
        OPERATION_RECEIPT,
        OPERATION_ITEMS
    }

    class PrintResult(val result: String, val message: String = "") {
        fun toMap(): Map<String, String> {
            return mapOf(
                    "result" to this.result,
                    "message" to this.message
            )
        }
    }
}
