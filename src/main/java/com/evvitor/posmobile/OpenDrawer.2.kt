package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager

fun openDrawer(manager: Manager, activity: MainActivity)
{
    // Uses the application context and sends no reply over the channel.
    manager.doOpenDrawer(activity.applicationContext)
}
