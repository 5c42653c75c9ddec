/*
 * Initializes the POSLink library with the application context when the process starts.
 */
package com.evvitor.posmobile

import com.pax.poslink.POSLinkAndroid

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()

        POSLinkAndroid.init(getApplicationContext())

    }

}
