// Stand-in for the Datalogic scanner SDK: one code read by the scanner.
package com.datalogic.decode;

public class DecodeResult {

    private final String text;

    public DecodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
