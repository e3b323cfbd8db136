/*
 * Stand-in for Cognalys' missed-call verification listener (an outside verification service).
 */
package com.matesnetwork.interfaces;

import java.util.ArrayList;

public interface VerificationListner {

    void onVerificationStarted();

    void onVerificationSuccess();

    void onVerificationFailed(ArrayList<String> errorList);
}
