/*
 * Robolectric tests of OfferWall and OfferWallRequest against the local server. They check how
 * showOfferWall turns the server's init answer into the MainActivity intent and its extras, and
 * which INIT_FAIL message each bad input or a dead server yields. They check that
 * getUserWallCredits returns the conversions recorded by a track request and rejects a future
 * date. They also pin the exact URLs the request builder makes for each schema, domain and sub-id
 * setting. The OfferWallRequest singleton keeps its settings between calls, so each test sets the
 * ones its expected URLs depend on.
 */
package com.valvira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest extends OfferWallTestBase {

    @Test
    public void showOfferWallStartsTheWallThatTheServerNames() throws Exception {
        offerWall.setConfig("app1", "key1", "user1", "spring");
        offerWall.showOfferWall(host);
        assertEquals("INIT_SUCCESS", nextEvent());
        Intent intent = startedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("ot_url");
        // The wall URL uses http even though the base class turned the http schema off. As
        // requestUrlsFollowTheSchemaDomainAndSubIds shows, development mode builds http URLs.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/sdk/wall/?appid=app1&"));
        assertTrue(url, url.endsWith("&sub_id_1=spring"));
        // The default true makes this fail if the extra is missing. The value follows
        // useHttpSchema(false), not the URL's scheme.
        assertFalse(intent.getBooleanExtra("is_http", true));
        assertEquals("app1", intent.getStringExtra("app_id"));
        assertEquals("key1", intent.getStringExtra("secret_key"));
        assertEquals("user1", intent.getStringExtra("user_id"));
    }

    @Test
    public void showOfferWallReportsEachFailure() throws Exception {
        // The null activity is rejected before any config or request.
        offerWall.showOfferWall(null);
        assertEquals("INIT_FAIL " + ErrorMessage.NULL_ACTIVITY, nextEvent());

        // A null app id fails as not initialized. Empty values below reach the server, whose init
        // answer is an empty wall or an error text, which the SDK reports as DATA_PARSE.
        offerWall.setConfig(null, "key1", "user1");
        offerWall.showOfferWall(host);
        assertEquals("INIT_FAIL " + ErrorMessage.OFFERWALL_NOT_INITIALIZED, nextEvent());

        offerWall.setConfig("", "key1", "user1");
        offerWall.showOfferWall(host);
        assertEquals("INIT_FAIL " + ErrorMessage.DATA_PARSE, nextEvent());

        offerWall.setConfig("app1", "key1", "");
        offerWall.showOfferWall(host);
        assertEquals("INIT_FAIL " + ErrorMessage.DATA_PARSE, nextEvent());

        server.stop();
        offerWall.setConfig("app1", "key1", "user1");
        offerWall.showOfferWall(host);
        // Across all five failures no activity may have been started, so the started queue must
        // still be empty.
        assertEquals("INIT_FAIL " + ErrorMessage.SERVER_ERROR, nextEvent());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void userWallCreditsHoldTheTrackedOffers() throws Exception {
        offerWall.setConfig("app1", "key1", "user2");
        // Taken before the POST, so the recorded conversion time is at least this value.
        long before = System.currentTimeMillis();
        OfferWallRequest request = OfferWallRequest.getInstance();
        // The arguments are the http schema and development mode, in that order, as the URL test
        // shows. They are needed because the track URL is built directly rather than through
        // showOfferWall.
        request.set_request_settings(false, true);
        // Appends offer id 2 to the URL ending in "offer_id=". Offer 2 pays 25 credits.
        OfferWallRequest.callPostRequestURL(request.buildTrackUrl("app1", "key1", "user2") + "2");

        offerWall.getUserWallCredits(before);
        String event = nextEvent();
        assertTrue(event, event.startsWith("USER_CONVERSIONS ["));
        JSONArray conversions = new JSONArray(event.substring("USER_CONVERSIONS ".length()));
        assertEquals(1, conversions.length());
        JSONObject conversion = conversions.getJSONObject(0);
        assertEquals(2, conversion.getInt("offer_id"));
        assertEquals(25, conversion.getInt("credits"));

        // A start date a minute ahead is expected to be rejected with
        // USER_CONVERSIONS_INVALID_DATE.
        offerWall.getUserWallCredits(System.currentTimeMillis() + 60000);
        assertEquals("USER_CONVERSIONS_ERROR " + ErrorMessage.USER_CONVERSIONS_INVALID_DATE, nextEvent());

        server.stop();
        offerWall.getUserWallCredits();
        // With the server stopped, the expected text is the empty-response message followed by the
        // literal "0x1c".
        assertEquals("USER_CONVERSIONS_ERROR " + ErrorMessage.USER_CONVERSIONS_ERROR_EMPTY_RESPONSE + "0x1c", nextEvent());
    }

    @Test
    public void requestUrlsFollowTheSchemaDomainAndSubIds() {
        OfferWallRequest request = OfferWallRequest.getInstance();
        // Null and empty sub ids are both left out of the URLs. Later, s1 and s3 keep their own
        // numbers when sub_id_2 is null.
        request.set_sub_ids(null, "", null);
        request.set_request_settings(false, false);
        // Neither flag set gives https on valvira.io. The init URL carries type=sdk and
        // platform=android.
        assertEquals("https://valvira.io/sdk/init/?type=sdk&appid=a&secretkey=k&user_id=u&platform=android",
                request.buildInitUrl("a", "k", "u"));
        request.set_request_settings(true, false);
        assertEquals("http://valvira.io/sdk/track/?type=android_sdk&appid=a&secretkey=k&user_id=u&offer_id=",
                request.buildTrackUrl("a", "k", "u"));
        request.set_dev_domain("127.0.0.1:8080");
        request.set_request_settings(false, true);
        request.set_sub_ids("s1", null, "s3");
        assertEquals("http://127.0.0.1:8080/sdk/init/?type=sdk&appid=a&secretkey=k&user_id=u&platform=android&sub_id_1=s1&sub_id_3=s3",
                request.buildInitUrl("a", "k", "u"));
        // Unlike the init URL, this has no type parameter and no sub ids, even though s1 and s3
        // are set.
        assertEquals("http://127.0.0.1:8080/sdk/get_user_conversions/?appid=a&secretkey=k&user_id=u&platform=android&from_timestamp=5",
                request.buildUserConversions("a", "k", "u", "5"));
    }
}
