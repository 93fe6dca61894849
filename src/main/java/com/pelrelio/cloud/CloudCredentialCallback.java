/*
 * Delivers a fetched cloud credential to the step that needs it.
 */
package com.pelrelio.cloud;

import com.nordaren.core.model.XmCloudCredentialInfo;

public interface CloudCredentialCallback {
    void onCredential(XmCloudCredentialInfo credential);
}
