/*
 * Sends text, or a drawer-open command, to a Bixolon printer described by a Device. Each call
 * builds its own BixolonPrinter, opens it with an interface type picked from the int_addr prefix
 * plus the model and address, does one action and closes it, so no connection is kept between
 * calls.
 */
package com.evvitor.posmobile.bixolon

import android.content.Context
import com.evvitor.posmobile.Device
import com.evvitor.posmobile.TextPrinting
import com.bixolon.sample.PrinterControl.BixolonPrinter

class Printer {
    fun print(
        text: String,
        device: Device,
        appContext: Context
    ): TextPrinting.PrintResult {
        val printer = BixolonPrinter(appContext)

        // Interface type: 2 = USB, 0 = Bluetooth, 1 = network
        val interfaceTypeId = when {
            // Prefixes are case-sensitive and checked in order: "USB1" gives 2, "BT:..." gives 0,
            // anything else, such as a network address, gives 1.
            device.int_addr.startsWith("USB") -> 2
            device.int_addr.startsWith("BT") -> 0
            else -> 1
        }

        val opened = printer.printerOpen(interfaceTypeId,
            device.device_model,
            device.int_addr,
            false)

        if (!opened) return TextPrinting.PrintResult("error", "Could not open the printer")

        val printed = printer.printText(text, BixolonPrinter.ALIGNMENT_LEFT, 0, 1)

        return if (printed) {
            // The paper is cut only after the text printed successfully.
            printer.cutPaper()
            printer.printerClose()

            TextPrinting.PrintResult("success")
        } else {
            printer.printerClose()
            // TODO: Return the error message
            TextPrinting.PrintResult("error", "Open the printer, but failed to print.")
        }
    }

    fun drawer(
        device: Device,
        appContext: Context
    ) {

        val printer = BixolonPrinter(appContext)

        // Same address-prefix mapping as in print; both copies must change together.
        printer.printerOpen(
            when {
                device.int_addr.startsWith("USB") -> 2
                device.int_addr.startsWith("BT") -> 0
                else -> 1
            },
            device.device_model,
            device.int_addr,
            false
        )


        printer.drawerOpen()
        printer.printerClose()
    }
}
