/*
 * Builds a PosLink for the given Android Context by handing it to the library's POSLinkCreator.
 */
package com.evvitor.posmobile.pax

import android.content.Context
import com.pax.poslink.PosLink
import com.pax.poslink.poslink.POSLinkCreator

object POSLinkCreatorWrapper {
    fun create(context: Context): PosLink {
        return POSLinkCreator.createPoslink(context)
    }
}
