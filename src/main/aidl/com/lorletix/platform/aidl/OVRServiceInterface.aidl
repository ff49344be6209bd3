package com.lorletix.platform.aidl;

import android.content.Intent;
import android.os.Bundle;

/** The platform store service, handed in by the platform SDK. */
interface OVRServiceInterface {
    Bundle getAppScopedAccessToken(in Bundle args);
    Intent getIAPCheckoutFlowIntent(String accessToken, in Bundle args);
}
