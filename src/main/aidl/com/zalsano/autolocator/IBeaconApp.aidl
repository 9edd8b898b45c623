package com.zalsano.autolocator;

import com.zalsano.autolocator.utils.LocatorInfo;

interface IBeaconApp {
    void startScan();
    void stopScan();
    boolean isScanning();
    boolean disconnected();
    boolean getLocatorInfo(out LocatorInfo info);
    boolean setLocatorInfo(in LocatorInfo info);
}
