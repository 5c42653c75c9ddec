/*
 * Offers two ways to open a drawer: locally by device address, or through a Manager.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager

fun MainActivity.openDrawer(device: Device) {
    openLocalHpDrawer(this, device.int_addr)
}

fun openDrawer(manager: Manager, activity: MainActivity)
{
    manager.doOpenDrawer(activity.applicationContext)
}
