/*
 * Holds the fixed user-facing strings that the SDK hands to listener callbacks when a call fails,
 * grouped into general and request errors. OfferWall passes these constants as the message
 * argument of its INIT_FAIL and USER_CONVERSIONS_ERROR events, sometimes with a short suffix
 * appended. Changing the wording here changes exactly what integrating apps receive in those
 * callbacks.
 */
package com.valvira.sdk;

public class ErrorMessage {

    /* General */
	public static final String SDK_NAME = "Valvira SDK";
	
	public static final String MODULE = "SDKNoduleSettings";

    /**
     * Sent as the init failure message when showOfferWall receives a null activity, before any
     * network work starts.
     */
    public static final String NULL_ACTIVITY = "Error: NULL Activity or Context";
    /**
     * Used when showOfferWall is called while appId, secretKey or userId is still null.
     */
    public static final String OFFERWALL_NOT_INITIALIZED = "OfferWall SDK not initialized";
	public static final String SOMETHING_WENT_WRONG = "Sorry, something went wrong, please try again later";
    public static final String SOMETHING_WENT_WRONG_WITH_CONNECTION = "Something went wrong. There was an issue with the connection, please try again later.";
    public static final String INVALID_JSON = "Invalid JSON response";
    public static final String THREAD_ISSUE = "Thread Not running. Please try again.";


    /* Request */
    public static final String SERVER_ERROR = "There was an error while accessing the server. Please try again.";
    public static final String CHECK_INTERNET_CONNECTION = "Connection failed. There was an error connecting to our servers.";
    public static final String OFFER_URL_LOAD_FAIL = "There was a problem with the Offer URL. Please reach out to the support team to let us know of the issue.";
    /**
     * Reported by getUserWallCredits when validateDate rejects the timestamp it was given.
     */
    public static final String USER_CONVERSIONS_INVALID_DATE = "Invalid Date! Date format should be yyyy-MM-dd";
    /**
     * Sent by the callback dispatcher when the conversions payload cannot be parsed back into a
     * JSON array.
     */
    public static final String USER_CONVERSIONS_ERROR = "Error on Getting User Conversions. Please try again later.";
    /**
     * OfferWall appends a different short code to this text in each failure branch of the
     * conversions request, so each branch yields a distinct message.
     */
    public static final String USER_CONVERSIONS_ERROR_EMPTY_RESPONSE = "Invalid Response. Response is empty.";
    
    
    public static final String INIT_HELPER = "Please call following method using your module settings: \n.getInstance().configInit(YOUR_APP_ID, YOUR_SECRET_KEY, YOUR_PUB_ID, YOUR_USER_ID)";
    public static final String INVALID_ISO_COUNTRY_CODE = "You have set invalid country code.\nPlease set parameter using ISO 3166-1 alpha-2 codes standard.";
    public static final String TIMEOUT_INTERNET_CONNECTION = "Connection closed due to timeout. Please check your internet connection.";
    public static final String DATA_PARSE = "The request did not succeed, unable to parse the response";
    
    public static final String NO_OFFERS ="Sorry, there are no offers for your location at the moment, try again later";
   


    public static final String NO_DATA_AD_CREDITS = "Sorry,  data about credits not found";
    public static final String CLEARTEXT = "Cleartext HTTP traffic not permitted. Please allow cleartext traffic.";
	
	public static final String JSON_RESPONSE_MONETIZATION_TOOL = "Wrong monetization tool";
	public static final String MONETIZATION_TOOL = "Incorrect Monetization Tool Error! Please send us a message with Error code 111. ";
	
	

}
