/*
 * Sends the outcome of one USSD request back to the server that issued it. Both reply callbacks go
 * through report, which sets either the reply text or the failure code and leaves the other field
 * null.
 */
package app.sms.service;

import android.telephony.TelephonyManager;
import android.util.Log;

import helpers.AppHelper;

/**
 * Reports the reply to one USSD request of the server, or its failure code.
 */
public class UssdResultCallback
{
    private final String server;
    private final Integer ussdId;

    public UssdResultCallback(final String server, final Integer ussdId)
    {
        this.server = server;
        this.ussdId = ussdId;
    }

    public void onReceiveUssdResponse(final TelephonyManager telephonyManager, final String request, final CharSequence response)
    {
        report(response.toString(), null);
    }

    public void onReceiveUssdResponseFailed(final TelephonyManager telephonyManager, final String request, final int failureCode)
    {
        report(null, failureCode);
    }

    private void report(final String response, final Integer failureCode)
    {
        try
        {
            // execute() blocks the calling thread until the server answers; network or server
            // errors are only logged, and the report is not retried here.
            AppHelper.getApiService(server).updateUssdRequest(ussdId, response, failureCode).execute();
        }
        catch(final Exception e)
        {
            Log.e("UssdResultCallback", "Unable to report USSD request #" + ussdId, e);
        }
    }
}
