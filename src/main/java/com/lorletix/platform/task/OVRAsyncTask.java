/*
 * Base for tasks that make one call to a remote service and deliver the outcome through a Handler.
 * execute runs on the caller's thread: it builds an argument bundle from the app id, optionally
 * fetches an app-scoped access token, calls the subclass's doInBackground, then posts
 * onPostExecute with the result to mResultsHandler. Failure paths instead post a runnable that
 * calls the callback's onClientError, so results and errors both reach the handler's thread.
 */
package com.lorletix.platform.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.platform.aidl.OVRServiceInterface;
import com.lorletix.platform.callback.OVRCallback;
import com.lorletix.platform.util.OVRError;
import com.lorletix.platform.util.Util;

public abstract class OVRAsyncTask<T> {
    protected static final String TAG = OVRAsyncTask.class.getSimpleName();
    private final String mAppId;
    protected final OVRCallback mCallback;
    private final boolean mNeedsToFetchAccessToken;
    protected final Handler mResultsHandler;

    abstract T doInBackground(OVRServiceInterface ovrServiceInterface, String str, Bundle bundle) throws RemoteException;

    abstract void onPostExecute(T t);

    public OVRAsyncTask(OVRCallback callback,
            Handler resultsHandler, String appId, boolean needsToFetchAccessToken) {
        // Only the callback is checked; resultsHandler must be non-null too, since every outcome
        // is posted through it.
        if (callback == null) {
            throw new IllegalArgumentException("The callback cannot be null.");
        }
        this.mAppId = appId;
        this.mCallback = callback;
        this.mResultsHandler = resultsHandler;
        this.mNeedsToFetchAccessToken = needsToFetchAccessToken;
    }

    public final void execute(OVRServiceInterface serviceInterface) {
        if (serviceInterface == null) {
            throw new IllegalArgumentException("The ServiceInterface must not be null");
        }
        Bundle args = Util.generateArgsBundle(this.mAppId);
        String accessToken = null;
        if (this.mNeedsToFetchAccessToken) {
            try {
                Bundle tokenBundle = serviceInterface.getAppScopedAccessToken(args);
                // A missing token bundle is reported as STORE_INSTALLATION_ERROR, a bundle
                // carrying a service error forwards that error, and either way doInBackground is
                // skipped.
                if (tokenBundle == null) {
                    postNewClientErrorRunnable(OVRError.STORE_INSTALLATION_ERROR);
                    return;
                } else if (Util.isServiceError(tokenBundle)) {
                    postNewClientErrorRunnable(Util.getServiceError(tokenBundle));
                    return;
                } else {
                    accessToken = tokenBundle.getString("access_token");
                }
            } catch (RemoteException e) {
                postNewClientErrorRunnable(OVRError.STORE_INSTALLATION_ERROR);
                return;
            }
        }
        try {
            // accessToken is null whenever no token was requested. Only RemoteException is turned
            // into UNKNOWN_ERROR; other exceptions propagate to whoever called execute.
            final T result = doInBackground(serviceInterface, accessToken, args);
            this.mResultsHandler.post(new Runnable() {
                public void run() {
                    OVRAsyncTask.this.onPostExecute(result);
                }
            });
        } catch (RemoteException e2) {
            Log.e(TAG, "Error calling doInBackground()", e2);
            postNewClientErrorRunnable(OVRError.UNKNOWN_ERROR);
        }
    }

    protected void postNewClientErrorRunnable(final OVRError errorCode) {
        this.mResultsHandler.post(new Runnable() {
            public void run() {
                OVRAsyncTask.this.mCallback.onClientError(errorCode.mCode, errorCode.mErrorMessage);
            }
        });
    }

    public OVRCallback getCallback() {
        return this.mCallback;
    }
}
