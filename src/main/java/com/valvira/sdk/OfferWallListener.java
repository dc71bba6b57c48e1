/*
 * Defines the callbacks an app implements to hear about offer wall init, display, clicks, credits
 * and conversion queries; OfferWall invokes them from its dispatcher, often on a background
 * thread.
 */
package com.valvira.sdk;

import org.json.JSONArray;

public interface OfferWallListener {
    // INIT
    public void onOfferWallInitSuccess();
    public void onOfferWallInitFail(String error);
    // OFFERWALL
    public void onOfferWallOpened();
    public void onOfferWallOfferClicked(String link);
    public void onOfferWallCredited(double credits, double totalCredits);
    public void onOfferLoadFail(String error);
    public void onOfferWallClosed();
    // USER CONVERSIONS
    public void onOfferWallGetUserCredits(JSONArray conversions);
    public void onOfferWallGetUserCreditsError(String error);
    // CREDITS ERROR
    public void onOfferWallMissingCreditsError();
}
