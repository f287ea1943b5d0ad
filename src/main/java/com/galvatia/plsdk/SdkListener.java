package com.galvatia.plsdk;

/**
 * This interface holds the callbacks that return data.
 * The object must implement the callbacks and a reference must be sent to the SDK.
 */
public interface SdkListener {

    /**
     * OnSuccess is called if validation is successful.
     */
    void onSuccess();

    /**
     * OnFailure is called if validation is not successful.
     */
    public void onFailure();
}
