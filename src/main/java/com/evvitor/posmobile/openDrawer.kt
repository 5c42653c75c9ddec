package com.evvitor.posmobile

/**
 * Uses only int_addr from device; unlike kickDrawer, nothing is replied.
 */
fun MainActivity.openDrawer(device: Device) {
    openLocalHpDrawer(this, device.int_addr)
}
