/*
 * Checks that a Firebase messaging intent addressed to the app's package resolves, through the
 * manifest, to MyFirebaseMessagingService, and that the service stops itself after handling that
 * intent.
 */
package com.prilezo.rooznameh.Firebase;

import static com.prilezo.rooznameh.AppRunner.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushMessageReachesTheAppsServiceAndCompletes() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName())
                .putExtra("headline", "New issue");
        ResolveInfo service = context().getPackageManager().resolveService(push, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), service.serviceInfo.name);

        // No flags, start id 1; isStoppedBySelf holds only once the service has called stopSelf
        // after the command.
        ServiceController<MyFirebaseMessagingService> controller =
                Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
