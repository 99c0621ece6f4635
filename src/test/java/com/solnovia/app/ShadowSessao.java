/*
 * Replaces Robolectric's installer session so that staging progress is ignored. Its commit sends
 * the system-style status intent, or the intent held in resposta when a test has set one.
 */
package com.solnovia.app;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Robolectric's installer session, with the staging progress that its shadow lacks, and a commit
 * that answers as the system does, with the status in the intent (Robolectric's own answer has
 * none). The answer is a success unless a test sets another.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowSessao extends ShadowPackageInstaller.ShadowSession {
    /**
     * When null, commit answers STATUS_SUCCESS.
     */
    static Intent resposta;

    @Implementation
    protected void setStagingProgress(float progress) {
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Intent estado = resposta != null ? resposta
                : new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        try {
            // Sends with result code 0 and no completion callback. The checked SendIntentException
            // is rethrown as unchecked so the failure surfaces in the calling test.
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, estado, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
