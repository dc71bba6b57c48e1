/*
 * Robolectric tests of MainActivity, reached through the real showOfferWall path against the local
 * server set up by OfferWallTestBase. openWall takes the intent the SDK started and builds
 * MainActivity from it, leaving each test to choose how far to run the lifecycle. The tests check
 * the loaded URL and the JavaScript setting, the click, track and credit round trip, error and
 * bad-credit reporting with CLOSED on destroy, and the cleartext refusal. Events are compared as
 * the "NAME data" strings that the base class records, in arrival order.
 */
package com.valvira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.security.NetworkSecurityPolicy;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OfferWallTestBase {

    /* The wall as showOfferWall starts it */
    private ActivityController<MainActivity> openWall() throws Exception {
        offerWall.setConfig("app1", "key1", "user3");
        offerWall.showOfferWall(host);
        // Consumes INIT_SUCCESS first, so that the caller's next nextEvent sees the activity's own
        // events.
        assertEquals("INIT_SUCCESS", nextEvent());
        // Only builds the controller. Callers run setup() for the full start, or create() alone.
        return Robolectric.buildActivity(MainActivity.class, startedActivity());
    }

    private static WebView webView(MainActivity activity) {
        // The content view is the WebView, because onCreate passes it to setContentView.
        return (WebView) shadowOf(activity).getContentView();
    }

    @Test
    public void wallLoadsTheUrlFromShowOfferWallsIntent() throws Exception {
        MainActivity activity = openWall().setup().get();
        assertEquals("OPENED", nextEvent());
        assertEquals(activity.getIntent().getStringExtra("ot_url"), shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void clickedOfferIsTrackedOpenedOutsideAndCreditedByTheWallPage() throws Exception {
        MainActivity activity = openWall().setup().get();
        assertEquals("OPENED", nextEvent());
        String wallUrl = activity.getIntent().getStringExtra("ot_url");
        // Expected later as "AD_CREDITED 50.0 50.0": offer 3 is this user's only conversion, so
        // its credits are both the new amount and the total.
        String link = "http://127.0.0.1:" + server.port() + "/sdk/offer/?offer_id=3";
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // checkActivities(true) would make startActivity throw for ACTION_VIEW without a resolving
        // activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);

        WebView webView = webView(activity);
        // Robolectric's WebView does not run the page, so the test calls the client hook directly.
        // A true result shows the WebView did not load the link itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals("OFFER_CLICKED " + link, nextEvent());
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        // The tracked click reaches the server, whose wall page then hands the credits to the SDK
        Matcher credited = null;
        // The tracking POST runs on its own thread. The loop therefore refetches the wall page
        // every 50 ms, up to 100 times, until the page holds the adCredited call. The lazy group
        // captures the JSON up to the first "')".
        for (int i = 0; i < 100 && (credited == null || !credited.find()); i++) {
            Thread.sleep(50);
            credited = Pattern.compile("ValviraSDK\\.adCredited\\('(.*?)'\\)").matcher(OfferWallRequest.callGetRequestURL(wallUrl));
        }
        ((MainActivity) shadowOf(webView).getJavascriptInterface("ValviraSDK")).adCredited(credited.group(1));
        assertEquals("AD_CREDITED 50.0 50.0", nextEvent());
    }

    @Test
    public void pageErrorsReachTheListenerAndLeavingClosesTheWall() throws Exception {
        ActivityController<MainActivity> controller = openWall().setup();
        assertEquals("OPENED", nextEvent());
        WebView webView = webView(controller.get());
        // The error code and URL are ignored by the handler.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/");
        assertEquals("LOAD_FAIL " + ErrorMessage.OFFER_URL_LOAD_FAIL, nextEvent());
        // total_credits is missing, so getDouble throws and MISSING_CREDITS is reported.
        controller.get().adCredited("{\"credits\": 5}");
        assertEquals("MISSING_CREDITS", nextEvent());
        // The load error left the wall open: only destroy sends CLOSED.
        controller.pause().stop().destroy();
        assertEquals("CLOSED", nextEvent());
    }

    @Test
    public void httpWallWithoutCleartextTrafficFailsAndCloses() throws Exception {
        // The test relies on this setting the intent's is_http extra, which MainActivity checks
        // first.
        offerWall.useHttpSchema(true);
        // The policy is process-wide, so the finally block restores it for later tests.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        try {
            // create() only: onCreate finishes early and builds no WebView.
            MainActivity activity = openWall().create().get();
            assertEquals("LOAD_FAIL " + ErrorMessage.CLEARTEXT, nextEvent());
            assertTrue(activity.isFinishing());
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        }
    }
}
