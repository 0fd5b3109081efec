/*
 * Stand-in for the maker's EMV comm SDK interface com.landicorp.emv.comm.api.CalibrateParamCallback:
 * how an audio calibration reports its progress and result.
 */
package com.landicorp.emv.comm.api;

public interface CalibrateParamCallback {
    void onProgress(double percentage);

    void onInformation(String information);

    void onComplete(int ret, CommParameter commParameter);
}
