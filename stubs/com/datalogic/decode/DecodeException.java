// Stand-in for the Datalogic scanner SDK: a failed scanner call.
package com.datalogic.decode;

public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
