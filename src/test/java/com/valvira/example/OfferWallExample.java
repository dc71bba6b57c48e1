/*
 * Shows how an app drives the SDK, written as a Robolectric test. It starts a local ValviraServer
 * on a free port, points OfferWall at it in development mode and registers itself as the listener.
 * It calls showOfferWall from a plain host activity and waits for the intent the SDK starts. It
 * then launches that activity itself, because Robolectric only records started activities, asks
 * for the user's credits and destroys the wall. Each step blocks in await on the queue that the
 * listener methods fill, possibly from threads other than the test's.
 */
package com.valvira.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvira.sdk.OfferWall;
import com.valvira.sdk.OfferWallListener;
import com.valvira.stub.ValviraServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the SDK, run under Robolectric against the stand-in server in stubs/:
 * mvn -q test -Dtest=OfferWallExample
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallExample implements OfferWallListener {
    /**
     * Holds event names only. The queue is thread-safe because callbacks can arrive from SDK
     * worker threads while the test thread waits.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for setDevDomain.
        ValviraServer server = new ValviraServer(0);
        // With this set, Robolectric throws on startActivity when no activity resolves the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        OfferWall offerWall = OfferWall.getInstance();
        // Development mode and the domain must be set before showOfferWall so that its requests go
        // to 127.0.0.1.
        offerWall.useForDevelopment(true);
        offerWall.setDevDomain("127.0.0.1:" + server.port());
        offerWall.setConfig("demo-app", "demo-secret", "user-42", "spring-campaign");
        offerWall.setOfferWallListener(this);

        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        offerWall.showOfferWall(app);
        // INIT_SUCCESS can arrive before the start is recorded, so the loop below polls up to 100
        // times at 50 ms, about 5 seconds. A wall still null after that fails on the next
        // statement.
        await("INIT_SUCCESS");
        Intent wall = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < 100 && wall == null; i++) {
            Thread.sleep(50);
            wall = shadowOf(app).getNextStartedActivity();
        }
        // Android starts the activity that the intent names
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(wall.getComponent().getClassName()).asSubclass(Activity.class), wall).setup();
        // Sent from MainActivity.onCreate during setup().
        await("OPENED");

        offerWall.getUserWallCredits();
        await("USER_CONVERSIONS");

        // Walking the lifecycle down to destroy runs onDestroy, which reports CLOSED.
        screen.pause().stop().destroy();
        await("CLOSED");
        server.stop();
    }

    /**
     * Discards any other event, such as OFFER_CLICKED, until the wanted one arrives. For example,
     * waiting for CLOSED with [LOAD_FAIL, CLOSED] queued drops LOAD_FAIL and returns. A poll that
     * gets nothing for 10 seconds ends the wait with an AssertionError.
     */
    private void await(String event) throws InterruptedException {
        String got;
        do {
            got = events.poll(10, TimeUnit.SECONDS);
        } while (got != null && !got.equals(event));
        if (got == null) {
            throw new AssertionError("no " + event);
        }
    }

    private void event(String name, String data) {
        // Prints the data but queues only the name, so await compares names.
        System.out.println(name + (data == null ? "" : ": " + data));
        events.add(name);
    }

    public void onOfferWallInitSuccess() { event("INIT_SUCCESS", null); }
    public void onOfferWallInitFail(String error) { event("INIT_FAIL", error); }
    public void onOfferWallOpened() { event("OPENED", null); }
    public void onOfferWallOfferClicked(String link) { event("OFFER_CLICKED", link); }
    public void onOfferWallCredited(double credits, double totalCredits) { event("AD_CREDITED", credits + " of " + totalCredits); }
    public void onOfferLoadFail(String error) { event("LOAD_FAIL", error); }
    public void onOfferWallClosed() { event("CLOSED", null); }
    public void onOfferWallGetUserCredits(JSONArray conversions) { event("USER_CONVERSIONS", conversions.toString()); }
    public void onOfferWallGetUserCreditsError(String error) { event("USER_CONVERSIONS_ERROR", error); }
    public void onOfferWallMissingCreditsError() { event("MISSING_CREDITS", null); }
}
