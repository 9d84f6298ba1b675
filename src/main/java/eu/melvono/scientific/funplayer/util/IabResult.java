package eu.melvono.scientific.funplayer.util;

/**
 * Result of an in-app billing operation: the response code reported by the billing service and a
 * human-readable message. IabException takes its message from here.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or empty message is replaced by a generic one that still carries the code.
        if (message == null || message.trim().length() == 0) {
            mMessage = "IAB result code " + response;
        }
        else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() { return mMessage; }
    /** 0 is the billing service's OK. */
    public boolean isSuccess() { return mResponse == 0; }
}
