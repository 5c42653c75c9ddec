package com.clearent.idtech.android.family;

import com.clearent.idtech.android.family.reader.VP3300;
import com.evvitor.posmobile.clearent.AppContext;

/** Stand-in for the Clearent SDK's reader factory: a stand-in reader configured from the AppContext. */
public class DeviceFactory {
    public static VP3300 getVP3300(AppContext appContext) {
        return new VP3300(appContext);
    }
}
