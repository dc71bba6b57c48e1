/*
 * A shared fixture for the SDK tests. Before each test it starts a ValviraServer on a free port,
 * creates a resumed host activity and resets the schema, development mode, domain and listener of
 * the OfferWall singleton, which keeps them across tests. Each listener method turns its callback
 * into a string queued for nextEvent. startedActivity polls for the intent that the SDK launches
 * off the test thread. Tests read events strictly in order, so an unexpected event makes the next
 * assertion fail instead of being skipped.
 */
package com.valvira.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvira.stub.ValviraServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/* Runs the SDK against the stand-in server as an app would, and records each listener event as "NAME[ data]" */
public abstract class OfferWallTestBase implements OfferWallListener {
    /**
     * Thread-safe because callbacks can be made from SDK worker threads.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The same singleton in every test, so startServer must reset its settings each time.
     */
    protected final OfferWall offerWall = OfferWall.getInstance();
    protected ValviraServer server;
    protected Activity host;

    @Before
    public void startServer() throws Exception {
        server = new ValviraServer(0);
        // Makes startActivity throw when no activity resolves the intent, so the SDK's launch must
        // name a real activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Resets the http schema, because the cleartext test turns it on.
        offerWall.useHttpSchema(false);
        offerWall.useForDevelopment(true);
        offerWall.setDevDomain("127.0.0.1:" + server.port());
        offerWall.setOfferWallListener(this);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String nextEvent() throws InterruptedException {
        // Gives null after 10 silent seconds, which then fails the caller's assertEquals.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /* The activity that the SDK asked the host to start, from its worker thread */
    protected Intent startedActivity() throws InterruptedException {
        Intent intent = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, before assertNotNull fails.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    public void onOfferWallInitSuccess() { events.add("INIT_SUCCESS"); }
    public void onOfferWallInitFail(String error) { events.add("INIT_FAIL " + error); }
    public void onOfferWallOpened() { events.add("OPENED"); }
    public void onOfferWallOfferClicked(String link) { events.add("OFFER_CLICKED " + link); }
    /**
     * Credits print as doubles, so 50 becomes "50.0", as in "AD_CREDITED 50.0 50.0".
     */
    public void onOfferWallCredited(double credits, double totalCredits) { events.add("AD_CREDITED " + credits + " " + totalCredits); }
    public void onOfferLoadFail(String error) { events.add("LOAD_FAIL " + error); }
    public void onOfferWallClosed() { events.add("CLOSED"); }
    /**
     * JSONArray's toString gives compact JSON, which OfferWallTest parses back.
     */
    public void onOfferWallGetUserCredits(JSONArray conversions) { events.add("USER_CONVERSIONS " + conversions); }
    public void onOfferWallGetUserCreditsError(String error) { events.add("USER_CONVERSIONS_ERROR " + error); }
    public void onOfferWallMissingCreditsError() { events.add("MISSING_CREDITS"); }
}
