package com.evvitor.posmobile.clearent

import android.content.Context
import com.clearent.idtech.android.PublicOnReceiverListener
import com.idtechproducts.device.ReaderInfo

/**
 * The reader configuration that ClearentManager builds for DeviceFactory.getVP3300: the reader
 * type, the listener that gets the reader's events, the context, and the gateway's base URL and
 * public key. The last value is passed as null by ClearentManager and not read.
 */
class AppContext(
    val deviceType: ReaderInfo.DEVICE_TYPE,
    val publicOnReceiverListener: PublicOnReceiverListener,
    val context: Context,
    val baseUrl: String,
    val publicKey: String,
    val configuration: Any?
)
