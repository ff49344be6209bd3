/*
 * Launches a checkout screen for one SKU and reports the purchase outcome to a string callback.
 * doInBackground adds the SKU to the args and asks the service for a checkout intent, then
 * attaches the return component and a result receiver that calls back into this task;
 * onPostExecute starts that intent on the handler's thread. When the checkout finishes,
 * onReceiveResult posts either success with the response string or a client error.
 */
package com.lorletix.platform.task;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.platform.aidl.OVRServiceInterface;
import com.lorletix.platform.callback.OVRStringCallback;
import com.lorletix.platform.util.OVRError;
import com.lorletix.svclib.receiver.OVREntitlementReceiver;

public class OVRLaunchIAPCheckoutFlowTask extends OVRAsyncTask<Intent> implements OVREntitlementReceiver.Listener {
    private static final String COMPONENT_NAME_KEY = "component_name";
    private static final String RESPONSE_KEY = "response";
    private static final String RESULT_RECEIVER_KEY = "result_receiver";
    private static final String SKU_KEY = "sku";
    private static final String TAG = OVRLaunchIAPCheckoutFlowTask.class.getSimpleName();
    private final Context mContext;
    private final ComponentName mReturnComponent;
    private final String mSku;

    public OVRLaunchIAPCheckoutFlowTask(Context context, Handler resultsHandler,
            String appId, String sku, OVRStringCallback callback, ComponentName returnComponent) {
        // false skips the access-token fetch, so doInBackground receives a null token.
        super(callback, resultsHandler, appId, false);
        this.mContext = context;
        this.mReturnComponent = returnComponent;
        this.mSku = sku;
    }

    @Override
    Intent doInBackground(OVRServiceInterface serviceInterface, String accessToken, Bundle args) throws RemoteException {
        args.putString(SKU_KEY, this.mSku);
        Intent intent = serviceInterface.getIAPCheckoutFlowIntent(null, args);
        intent.putExtra(COMPONENT_NAME_KEY, this.mReturnComponent);
        // The receiver holds this task as its listener, which is how onReceiveResult is reached
        // after the checkout ends.
        intent.putExtra(RESULT_RECEIVER_KEY, new OVREntitlementReceiver(this, null));
        return intent;
    }

    @Override
    void onPostExecute(Intent result) {
        try {
            this.mContext.startActivity(result);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, the caller sees STORE_INSTALLATION_ERROR.
            postNewClientErrorRunnable(OVRError.STORE_INSTALLATION_ERROR);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        final String response = resultData.getString(RESPONSE_KEY);
        Log.d(TAG, "Received IAP checkout result code " + resultCode + " with response data " + response);
        // Only result code -1 counts as success; any other code, e.g. 0, becomes UNKNOWN_ERROR
        // with the fixed message about the purchase.
        if (resultCode == -1) {
            this.mResultsHandler.post(new Runnable() {
                public void run() {
                    OVRLaunchIAPCheckoutFlowTask.this.mCallback.onSuccess(response);
                }
            });
        } else {
            this.mResultsHandler.post(new Runnable() {
                public void run() {
                    OVRLaunchIAPCheckoutFlowTask.this.mCallback.onClientError(OVRError.UNKNOWN_ERROR.mCode, "IAP not purchased");
                }
            });
        }
    }
}
