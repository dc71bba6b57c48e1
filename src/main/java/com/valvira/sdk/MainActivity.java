/*
 * Shows the offer wall in a WebView. onCreate reads the intent extras (is_http, app_id,
 * secret_key, user_id, ot_url) and refuses an http wall when cleartext traffic is not permitted.
 * It then builds the track URL prefix and loads ot_url. Every link the page follows goes to
 * offerClicked, which reports the click, posts the tracking request on a background thread and
 * opens the link with ACTION_VIEW. The page reports credits through the adCredited bridge method,
 * and all events go through the shared OfferWall singleton, with OPENED sent from onCreate and
 * CLOSED from onDestroy.
 */
package com.valvira.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.NetworkSecurityPolicy;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Every callback goes through this shared instance, so the listener set on OfferWall by the
     * app receives this activity's events.
     */
    private final OfferWall offerWall = OfferWall.getInstance();
    /**
     * Set in onCreate before the page can load. As OfferWallTest expects, the prefix ends in
     * "offer_id=", so offerClicked only appends the id.
     */
    private String trackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        /* An http wall needs cleartext traffic */
        if (intent.getBooleanExtra("is_http", false) && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
            // Returns before trackUrl or the WebView exist. When Android later destroys the
            // finished activity, onDestroy still reports CLOSED.
            offerWall.offerWallCallback("LOAD_FAIL", ErrorMessage.CLEARTEXT);
            finish();
            return;
        }
        trackUrl = OfferWallRequest.getInstance().buildTrackUrl(intent.getStringExtra("app_id"),
                intent.getStringExtra("secret_key"), intent.getStringExtra("user_id"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        /* The wall page reports credits through ValviraSDK.adCredited(json) */
        webView.addJavascriptInterface(this, "ValviraSDK");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                offerClicked(url);
                // Returning true keeps the WebView from loading the link itself, so every
                // navigation on the page is handled as an offer click.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only reports the failure: the wall stays open until the user leaves it.
                offerWall.offerWallCallback("LOAD_FAIL", ErrorMessage.OFFER_URL_LOAD_FAIL);
            }
        });
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra("ot_url"));
        offerWall.offerWallCallback("OPENED");
    }

    /* A link followed on the wall is an offer: track the click, then open it outside the wall */
    private void offerClicked(String link) {
        offerWall.offerWallCallback("OFFER_CLICKED", link);
        // For example, a prefix ending in "&offer_id=" plus the link ".../sdk/offer/?offer_id=3"
        // gives a URL ending in "&offer_id=3".
        final String url = trackUrl + Uri.parse(link).getQueryParameter("offer_id");
        // The POST runs off the main thread, where Android forbids network calls. The browser is
        // opened without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OfferWallRequest.callPostRequestURL(url);
                } catch (Exception ex) {
                    // An untracked click still opens the offer
                }
            }
        }).start();
        // If no activity handles ACTION_VIEW, this throws. For that reason the test registers a
        // browser for the link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /* Called by the wall page with {"credits": ..., "total_credits": ...} */
    @JavascriptInterface
    public void adCredited(String data) {
        // JavascriptInterface methods run on a WebView thread rather than the UI thread. Bad JSON,
        // or a missing or non-numeric key, makes getDouble or the constructor throw, which reports
        // MISSING_CREDITS. For example, {"credits": 5} has no total_credits.
        try {
            JSONObject credits = new JSONObject(data);
            offerWall.offerWallCallback("AD_CREDITED", credits.getDouble("credits"), credits.getDouble("total_credits"));
        } catch (Exception ex) {
            offerWall.offerWallCallback("MISSING_CREDITS");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        offerWall.offerWallCallback("CLOSED");
    }
}
