// Stand-in for the Datalogic scanner SDK: the scanner device hands each code it reads to the
// registered read listeners.
package com.datalogic.decode;

import com.datalogic.device.ErrorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeManager {

    private static final List<ReadListener> readListeners = new CopyOnWriteArrayList<>();

    public void addReadListener(ReadListener listener) throws DecodeException {
        readListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) throws DecodeException {
        if (!readListeners.remove(listener) && ErrorManager.areExceptionsEnabled()) {
            throw new DecodeException("Read listener not registered");
        }
    }

    // The device's part: the scanner reads text.
    public static void read(String text) {
        for (ReadListener listener : readListeners) {
            listener.onRead(new DecodeResult(text));
        }
    }
}
