/*
 * Stand-in for the maker's comm SDK interface com.landicorp.robert.comm.api.CalibrateParamCallback:
 * how an audio calibration reports its progress and result.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

public interface CalibrateParamCallback {
    void onProgress(double percentage);

    void onInformation(String information);

    void onComplete(int ret, CommParameter commParameter);
}
