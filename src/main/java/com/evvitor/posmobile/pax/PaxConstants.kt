/*
 * Fixed integer result codes, string keys, action names, and tender and transaction type strings.
 * Nothing here derives one value from another; each constant is a literal.
 */
package com.evvitor.posmobile.pax

object PaxConstants {
    // General message
    val TRANSACTION_SUCCESSED: Int = 100
    val TRANSACTION_FAILURE: Int = 101
    val TRANSACTION_TIMEOOUT: Int = 102
    val TRANSACTION_STATUS: Int = 103

    /**
     * Payment result codes use the 300 range, apart from the 100-range general codes above.
     */
    val PAYMENT_EXTDATA_RESULT: Int = 301
    val PAYMENT_EXTDATA_ADD_PASSTHRU_RESULT: Int = 302

    /**
     * Image-management result codes use the 500 range.
     */
    val MANAGE_UPLOAD_IMAGE_RESULT: Int = 501
    val MANAGE_SAVE_IMAGE_RESULT: Int = 502

    /**
     * Key strings named for a dialog's title and its message.
     */
    val DIALOG_TITLE: String = "Title"
    val DIALOG_MESSAGE: String = "Message"

    /**
     * Action-style strings under the com.pax.poslink prefix, each followed by its matching
     * command-name key.
     */
    val BROADCAST_COMMAND: String = "com.pax.poslink.command"

    val COMMAND_NAME: String = "commandname"

    val BROADCAST_PASSTHRU: String = "com.pax.poslink.passthru"
    val COMMAND_NAME_PASSTHRU: String = "commandname_passthru"

    // TenderType
    val TENDER_TYPE_CREDIT: String = "CREDIT"
    val TENDER_TYPE_DEBIT: String =  "DEBIT"
    val TENDER_TYPE_CHECK: String = "CHECK"
    val TENDER_TYPE_EBT_FOODSTAMP: String = "EBT_FOODSTAMP"
    val TENDER_TYPE_EBT_CASHBENEFIT: String =  "EBT_CASHBENEFIT"
    val TENDER_TYPE_GIFT: String =  "GIFT"
    val TENDER_TYPE_LOYALTY: String = "LOYALTY"
    val TENDER_TYPE_CASH: String = "CASH"
    val TENDER_TYPE_EBT: String = "EBT"

    /**
     * Transaction type literals are uppercase and compared as plain Strings, so case must match
     * exactly.
     */
    val TRANS_TYPE_SALE: String =  "SALE"
    val TRANS_TYPE_AUTH: String =  "AUTH"
    val TRANS_TYPE_POSTAUTH: String =  "POSTAUTH"
    val TRANS_TYPE_VOID: String =  "VOID"
    val TRANS_TYPE_ADJUST: String =  "ADJUST"
    val TRANS_TYPE_RETURN: String =  "RETURN"
}
