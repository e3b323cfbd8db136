/*
 * Stand-in for Cognalys' missed-call verification (an outside verification service). A missed call
 * proves that the number rings this device, so the stand-in accepts the number when it is the
 * device's own line number, and refuses it otherwise.
 */
package com.matesnetwork.callverification;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.matesnetwork.interfaces.VerificationListner;

import java.util.ArrayList;

public class Cognalys {

    /** "+" and the dialling code of the SIM's country, or null when the device reports none. */
    public static String getCountryCode(Context context) {
        String region = telephony(context).getSimCountryIso();
        int code = region == null ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase());
        return code == 0 ? null : "+" + code;
    }

    public static void verifyMobileNumber(Context context, String accessToken, String appId, String mobileNumber,
                                          VerificationListner listener) {
        listener.onVerificationStarted();
        String lineNumber = telephony(context).getLine1Number();
        PhoneNumberUtil.MatchType match = lineNumber == null ? PhoneNumberUtil.MatchType.NOT_A_NUMBER
                : PhoneNumberUtil.getInstance().isNumberMatch(lineNumber, mobileNumber);
        if (match == PhoneNumberUtil.MatchType.EXACT_MATCH || match == PhoneNumberUtil.MatchType.NSN_MATCH) {
            listener.onVerificationSuccess();
        } else {
            ArrayList<String> errors = new ArrayList<>();
            errors.add(lineNumber == null ? "This device reports no line number" : "No missed call reached " + mobileNumber);
            listener.onVerificationFailed(errors);
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
