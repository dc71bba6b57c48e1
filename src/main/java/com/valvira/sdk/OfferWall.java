/*
 * Exposes the SDK entry point as a process-wide singleton that stores the app, secret and user
 * identifiers plus up to three sub ids, and turns them into network calls and listener events.
 * Callers set a listener and call setConfig first. showOfferWall and getUserWallCredits then copy
 * the schema flag, dev flag and sub ids into the shared OfferWallRequest singleton, build a URL,
 * and fetch it on a new background thread. Results come back only through offerWallCallback, which
 * maps a string event type onto one OfferWallListener method, so most listener methods run on that
 * worker thread. A successful init starts MainActivity with the returned offer URL and the
 * credentials as extras.
 */
package com.valvira.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferWall {
    /* Singleton */
    private static OfferWall instance = null;
    
    /* Get instance */
    public static synchronized OfferWall getInstance() {
        if (instance == null) {
            instance = new OfferWall();
        }
        return instance;
    }
    
    /* OfferWall Listener */
    private OfferWallListener mOfferwallListener;
    
    private String finalResponse;
    /* OfferWall variables for request */
    private boolean is_use_unsecured_schema = false;
    private Boolean isDev = false;
    private String appId;
    private String secretKey;
    private String userId;
    private String subid1;
    private String subid2;
    private String subid3;
    
    /**
     * Only the three required identifiers are checked, and only for null, so empty strings still
     * count as initialized; sub ids are optional.
     */
    public boolean isInitialized() {
        if (appId == null || secretKey == null || userId == null) {
            return false;
        }
        return true;
    }

    /**
     * Each overload overwrites every sub id and sets the ones it does not take to null, so a
     * shorter call clears values left by an earlier, longer one; returning this allows chaining.
     */
    public OfferWall setConfig(String app_id, String secret_key, String user_id, String sub_id1, String sub_id2, String sub_id3) {
        this.appId = app_id;
        this.secretKey = secret_key;
        this.userId = user_id;
        this.subid1 = sub_id1;
        this.subid2 = sub_id2;
        this.subid3 = sub_id3;
        return this;
    };
    public OfferWall setConfig(String app_id, String secret_key, String user_id, String sub_id1, String sub_id2) {
        this.appId = app_id;
        this.secretKey = secret_key;
        this.userId = user_id;
        this.subid1 = sub_id1;
        this.subid2 = sub_id2;
        this.subid3 = null;
        return this;
    };
    public OfferWall setConfig(String app_id, String secret_key, String user_id, String sub_id1) {
        this.appId = app_id;
        this.secretKey = secret_key;
        this.userId = user_id;
        this.subid1 = sub_id1;
        this.subid2 = null;
        this.subid3 = null;
        return this;
    };
    public OfferWall setConfig(String app_id, String secret_key, String user_id) {
        this.appId = app_id;
        this.secretKey = secret_key;
        this.userId = user_id;
        this.subid1 = null;
        this.subid2 = null;
        this.subid3 = null;
        return this;
    };

    
    
    
    /**
     * Takes effect at the next request, when showOfferWall or getUserWallCredits copies it into
     * OfferWallRequest; a null argument fails on unboxing into the primitive field.
     */
    public void useHttpSchema(Boolean is_use_unsecured) {
        is_use_unsecured_schema = is_use_unsecured;
    }
    
    public void useForDevelopment(Boolean isDevelopment) {
        isDev = isDevelopment;
    };
    
    /**
     * Writes straight into the shared OfferWallRequest; buildDomain uses this host only while
     * development mode is on.
     */
    public void setDevDomain(String domain) {
        OfferWallRequest ot_request = OfferWallRequest.getInstance();
        ot_request.set_dev_domain(domain);
    };
    
    /* Start OfferWall */

    public void showOfferWall(Activity activity) throws Exception{
        /* Check if activity was sent */
    	if (activity==null) {
            // Fails fast on the calling thread, so the listener hears of it synchronously.
            this.offerWallCallback("INIT_FAIL", ErrorMessage.NULL_ACTIVITY);
            return;
    	}
        /* Check if VALVIRA was initialised */
        if (getInstance().isInitialized()) {
            // Settings must be pushed into the shared request object before buildInitUrl, because
            // buildDomain and the sub id parameters read its fields.
            OfferWallRequest ot_request = OfferWallRequest.getInstance();
            ot_request.set_request_settings(is_use_unsecured_schema, isDev);
            ot_request.set_sub_ids(this.subid1, this.subid2, this.subid3);
            final String url = ot_request.buildInitUrl(appId, secretKey, userId);
            // Copied so the thread sees the schema flag as it was at call time, and forwarded so
            // the opened screen can use the same schema.
            final Boolean url_schema = is_use_unsecured_schema;
            try {
                // The GET runs off the calling thread; every outcome after this point is reported
                // from the worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	// Make the init call
                        	final String result = ot_request.callGetRequestURL(url);
                        	
                        	if (!TextUtils.isEmpty(result)) {
                                JSONObject finalResponse = new JSONObject(result);
                                if (finalResponse.toString().isEmpty()) {
                                    offerWallCallback("INIT_FAIL", ErrorMessage.INVALID_JSON);
                                    return;
                                }
                                // A missing response key throws and ends in the SERVER_ERROR
                                // branch below; an empty string is reported as DATA_PARSE.
                                final String ot_url = finalResponse.getString("response");
                                if (ot_url.isEmpty()) {
                                    offerWallCallback("INIT_FAIL", ErrorMessage.DATA_PARSE);
                                    return;
                                }
                                // Valid URL in the response?
                                if (URLUtil.isValidUrl(ot_url)) {
                                    // Ok, now we can start the activity
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    // MainActivity receives the offer URL, the schema flag and the
                                    // three credentials as extras.
                                    intent.putExtra("ot_url", ot_url);
                                    intent.putExtra("is_http",url_schema);
                                    intent.putExtra("app_id",appId);
                                    intent.putExtra("secret_key",secretKey);
                                    intent.putExtra("user_id",userId);
                                    // Start activity
                                    offerWallCallback("INIT_SUCCESS");
                                    activity.startActivity(intent);
                                } else {
                                	offerWallCallback("INIT_FAIL", ErrorMessage.DATA_PARSE);
                                    return;
                                }
                        	} else {
                        		// An empty body is reported as a generic failure rather than as a
                        		// parse error.
                        		offerWallCallback("INIT_FAIL", ErrorMessage.SOMETHING_WENT_WRONG);
                				return;
                        	}
                		}
                		catch (Exception ex) {
                			// Something else went wrong!
                			offerWallCallback("INIT_FAIL", ErrorMessage.SERVER_ERROR);
                            // Reached for network errors raised by callGetRequestURL, such as
                            // timeouts or error status codes, and for JSON parsing failures.
                            return;
                		}
                    }
                }).start();
            } catch (Exception exception) {
                // Covers only failures in creating or starting the thread; errors inside run are
                // handled there.
                offerWallCallback("INIT_FAIL", ErrorMessage.CHECK_INTERNET_CONNECTION);
                return;
            }
        } else {
            // Reported synchronously when any required identifier is still null.
            offerWallCallback("INIT_FAIL", ErrorMessage.OFFERWALL_NOT_INITIALIZED);
        }
    }
    
    /* Get User Wall Credits */
    public void getUserWallCredits() {
        // -1 is the sentinel for no start date, so the query leaves out from_timestamp.
        getUserWallCredits(-1);
    }
    
    
    public void getUserWallCredits(long from_date) {
    	final OfferWallRequest ot_request = OfferWallRequest.getInstance();
        ot_request.set_request_settings(is_use_unsecured_schema, isDev);
        ot_request.set_sub_ids(this.subid1, this.subid2, this.subid3);
        // Example: a value 1000 ms past the current time fails validateDate and yields
        // USER_CONVERSIONS_ERROR with the invalid-date text; any value up to now, including other
        // negative numbers, is sent as from_timestamp.
        if (from_date == -1) {
        	final String url = ot_request.buildUserConversions(appId, secretKey, userId, null);
            request_GetUserWallCredits(ot_request, url);
        } else {
        	if (!this.validateDate(from_date)) {
                this.offerWallCallback("USER_CONVERSIONS_ERROR", ErrorMessage.USER_CONVERSIONS_INVALID_DATE);
                return;
            }
        	final String url = ot_request.buildUserConversions(appId, secretKey, userId, String.valueOf(from_date));
            request_GetUserWallCredits(ot_request, url);
        }
    }

    /**
     * Each failure branch appends a different suffix to the same base message, so the suffix tells
     * which step failed.
     */
    private void request_GetUserWallCredits(final OfferWallRequest ot_request, final String url) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
					try {
                        String callResponse = ot_request.callGetRequestURL(url);
                        if (!TextUtils.isEmpty(callResponse)) {
                            JSONObject finalResponse = new JSONObject(callResponse);
                            if (finalResponse.toString().isEmpty()) {
                                offerWallCallback("USER_CONVERSIONS_ERROR", ErrorMessage.USER_CONVERSIONS_ERROR_EMPTY_RESPONSE + "0x1a");
                                return;
                            }
                            // The array is turned back into a string because the callback carries
                            // a String message, and the dispatcher parses it again into a
                            // JSONArray; a missing or non-array response key throws and lands in
                            // the catch below.
                            offerWallCallback("USER_CONVERSIONS", finalResponse.getJSONArray("response").toString());
                        } else {
                            offerWallCallback("USER_CONVERSIONS_ERROR", ErrorMessage.USER_CONVERSIONS_ERROR_EMPTY_RESPONSE + "0x1b");
                        }
					} catch (Exception ex) {
                        offerWallCallback("USER_CONVERSIONS_ERROR", ErrorMessage.USER_CONVERSIONS_ERROR_EMPTY_RESPONSE + "0x1c");
					}
                }
            }).start();
        } catch (Exception e) {
            offerWallCallback("USER_CONVERSIONS_ERROR", ErrorMessage.USER_CONVERSIONS_ERROR_EMPTY_RESPONSE + "0x1d");
        }
    }
    
    /**
     * Compares against System.currentTimeMillis, so the value is read as epoch milliseconds; zero,
     * negatives and a value equal to now all pass.
     */
    public static boolean validateDate(long from_date) {
    	// Compare to now
    	if (from_date > System.currentTimeMillis()) {
    		return false;
    	}
        // Return valid date
        return true;
    }
    
    /**
     * Offerwall API methods
     */
    
    /**
     * Sets the OfferWallListener to this Offerwall instance. This listener will receive all the events
     * generated by the OfferwallSDK.
     *
     * @param listener the OfferwallListener object to send the events to
     */
    public void setOfferWallListener(OfferWallListener listener) {
        this.mOfferwallListener = listener;
    }
    
    /**
     * @return mOfferwallListener
     */
    public OfferWallListener getOfferWallListener() {
        return mOfferwallListener;
    }
    
    /* OfferWall Callback */
    
    protected void offerWallCallback(String type) {
        // These shorter overloads fill unused credit values with 0 and the message with null;
        // being protected, they also let other classes in this package raise events.
        offerWallCallback(type, 0, 0, null);
    }
    protected void offerWallCallback(String type, String message ) {
        offerWallCallback(type, 0, 0, message);
    }
    protected void offerWallCallback(String type, double credits, double totalCredits ) {
        offerWallCallback(type, credits, totalCredits, null);
    }

    /**
     * Events are dropped when no listener is set, and a type that matches no case is silently
     * ignored.
     */
    private void offerWallCallback(String type, double credits, double totalCredits, String message) {
        if (this.mOfferwallListener == null) {
            return;
        }
        switch(type) {
            case "INIT_SUCCESS":
                mOfferwallListener.onOfferWallInitSuccess();
                break;
            case "INIT_FAIL":
                mOfferwallListener.onOfferWallInitFail(message);
                break;
            case "LOAD_FAIL":
                mOfferwallListener.onOfferLoadFail(message);
                break;
            case "OPENED":
                mOfferwallListener.onOfferWallOpened();
                break;
            case "OFFER_CLICKED":
                mOfferwallListener.onOfferWallOfferClicked(message);
                break;
            case "AD_CREDITED":
                mOfferwallListener.onOfferWallCredited(credits, totalCredits);
                break;
            case "CLOSED":
                mOfferwallListener.onOfferWallClosed();
                break;
            case "USER_CONVERSIONS":
                try {
                    // Parses the stringified array again; if that fails, the listener gets the
                    // generic conversions error instead of the data.
                    JSONArray res = new JSONArray(message);
                    mOfferwallListener.onOfferWallGetUserCredits( res );
                } catch (Exception ex) {
                    mOfferwallListener.onOfferWallGetUserCreditsError(ErrorMessage.USER_CONVERSIONS_ERROR);
                }
                break;
            case "USER_CONVERSIONS_ERROR":
                mOfferwallListener.onOfferWallGetUserCreditsError(message);
                break;
            case "MISSING_CREDITS":
                mOfferwallListener.onOfferWallMissingCreditsError();
                break;
        }
    }

    
}
