/*
 * Receives the result of a USSD request sent through TelephonyManager and hands it to a
 * UssdResultCallback. ResultReceiver runs onReceiveResult on the given Handler. The method reads
 * the UssdResponse parcel under the key USSD_RESPONSE and reports either success or failure,
 * always passing back the TelephonyManager the receiver was built with.
 */
package com.mibeto.sms.models;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;
import android.text.TextUtils;

import app.sms.service.UssdResultCallback;

public final class UssdResultReceiver extends ResultReceiver {
    /**
     * Handed back unchanged in both callback calls.
     */
    private final TelephonyManager telephonyManager;
    private final UssdResultCallback callback;

    public UssdResultReceiver(Handler handler, UssdResultCallback ussdResultCallback,
        TelephonyManager telephonyManager) {
        super(handler);
        callback = ussdResultCallback;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle bundle) {
        // A missing bundle or parcel throws instead of being reported as a failure, so in that
        // case the callback gets neither call.
        if (bundle == null) {
            throw new IllegalArgumentException("ussdResponse cannot be null.");
        }

        UssdResponse response = bundle.getParcelable("USSD_RESPONSE");
        if (response == null) {
            throw new IllegalArgumentException("response cannot be null.");
        }

        CharSequence responseText = response.getReturnMessage();
        String request = response.getUssdRequest();
        // A failure result code or a null or empty reply counts as failure. In that case the
        // result code is forwarded together with the original request.
        if (resultCode == TelephonyManager.USSD_RETURN_SUCCESS && !TextUtils.isEmpty(responseText)) {
            callback.onReceiveUssdResponse(telephonyManager, request, responseText);
        } else {
            callback.onReceiveUssdResponseFailed(telephonyManager, request, resultCode);
        }
    }
}
