// Stand-in for the Datalogic scanner SDK: told of each code the scanner reads.
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult decodeResult);
}
