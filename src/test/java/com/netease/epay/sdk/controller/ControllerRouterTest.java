/*
 * Checks that routing an unknown business name answers the caller with the router's no-controller
 * code and leaves no controller registered.
 */
package com.netease.epay.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerRouterTest {

    @Test
    public void routeWithoutControllerAnswersTheCallerWithAnErrorCode() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerResult[] got = new ControllerResult[1];
        ControllerRouter.route("noSuchBusiness", game, null, result -> got[0] = result);
        // No await is used: the callback has already run by the time route returns.
        assertEquals(ControllerRouter.NO_CONTROLLER_CODE, got[0].code);
        assertNull(ControllerRouter.getController("noSuchBusiness"));
    }
}
