// Stand-in for the Outbrain SDK's OutbrainException (the SDK is bundled here as com.outbrain.OBSDK; no registry serves it).
package com.outbrain.OBSDK;

public class OutbrainException extends RuntimeException {
    public OutbrainException(String message) {
        super(message);
    }
}
