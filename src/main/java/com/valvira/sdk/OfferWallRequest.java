/*
 * Builds request URLs for the SDK endpoints and performs blocking HTTP calls for them. A shared
 * singleton holds the schema flag, dev flag, dev host and sub ids. OfferWall writes these with
 * set_request_settings and set_sub_ids just before calling a builder, because every builder starts
 * from buildDomain and reads those fields. The static GET and POST helpers take a finished URL,
 * use 10 second timeouts, and join the body without line breaks; on failure they throw, so the
 * caller decides which error event to raise.
 */
package com.valvira.sdk;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class OfferWallRequest {

    /* INSTANCE */
    private static OfferWallRequest INSTANCE;
    /**
     * Double-checked lazy creation under a class lock.
     */
    public static OfferWallRequest getInstance() {
        if(INSTANCE == null){
            synchronized(OfferWallRequest.class){
                if(INSTANCE == null){
                    INSTANCE = new OfferWallRequest();
                }
            }
        }
        return INSTANCE;
    }


    /* HELPER */
    private boolean is_use_unsecured_schema = false;
    private Boolean isDev = false;
    /**
     * These start empty but may become null through set_sub_ids; the builders skip both cases,
     * since TextUtils.isEmpty treats null as empty.
     */
    private String subid1 = "";
    private String subid2 = "";
    private String subid3 = "";



    public void set_request_settings(Boolean is_use_unsecured_schema, Boolean isDev) {
        this.is_use_unsecured_schema = is_use_unsecured_schema;
        this.isDev = isDev;
    };

    /**
     * Public, and overwritten by set_dev_domain; read by buildDomain only when isDev is set.
     */
    public String dev_domain = "jp.dev.";

    public void set_dev_domain(String domain) {
        this.dev_domain = domain;
    };

    public void set_sub_ids(String sub_id1, String sub_id2, String sub_id3) {
        this.subid1 = sub_id1;
        this.subid2 = sub_id2;
        this.subid3 = sub_id3;
    };

    /* BUILDER */

    private String buildDomain() {

        String url = "";
        String schema = "https://";
        String domain = "valvira.io";

        // Defaults to https on the fixed host; the http flag switches only the schema.
        if (is_use_unsecured_schema) {
            schema = "http://";
        }

        // Development mode replaces the host with dev_domain and forces http even when the http
        // flag is false.
        if (isDev) {
            domain = this.dev_domain;
            schema = "http://";
        }

        url+=schema+domain;

        return url;
    }

    public String buildInitUrl(String appId, String secretKey, String userId) {
        String url = this.buildDomain();
        url+="/sdk/init/";
        url+="?type=sdk";
        // appid and secretkey go in unencoded, while user_id and the sub ids pass through
        // Uri.encode, so a user id containing spaces or ampersands stays a single parameter.
        url+="&appid="+appId;
        url+="&secretkey="+secretKey;
        url+="&user_id="+Uri.encode(userId);
        url+="&platform="+"android";
        // Example: with sub ids set to a value, an empty string and null, only sub_id_1 is added.
        if (!TextUtils.isEmpty(this.subid1)) {
            url+="&sub_id_1="+Uri.encode(this.subid1);
        }
        if (!TextUtils.isEmpty(this.subid2)) {
            url+="&sub_id_2="+Uri.encode(this.subid2);
        }
        if (!TextUtils.isEmpty(this.subid3)) {
            url+="&sub_id_3="+Uri.encode(this.subid3);
        }
        return url;

    }

    public String buildTrackUrl(String appId, String secretKey, String userId) {
        String url = this.buildDomain();
        url+="/sdk/track/";
        url+="?type="+"android_sdk";
        url+="&appid="+appId;
        url+="&secretkey="+secretKey;
        url+="&user_id="+Uri.encode(userId);
        // Ends with an empty offer_id so a caller can append the id directly.
        url+="&offer_id=";
        return url;

    }

    public String buildUserConversions(String appId, String secretKey, String userId, String from_date) {
        String url = this.buildDomain();
        url+="/sdk/get_user_conversions/";
        url+="?appid="+appId;
        url+="&secretkey="+secretKey;
        url+="&user_id="+Uri.encode(userId);
        url+="&platform="+"android";
        // A null or empty from_date leaves the parameter out, which getUserWallCredits relies on
        // for its -1 case.
        if (!TextUtils.isEmpty(from_date)) {
            url+="&from_timestamp="+from_date;
        }
        return url;

    }

    /* REQUESTS */
    protected static String callGetRequestURL(String requestUrl) throws Exception{

        URL url = new URL(requestUrl);

        StringBuffer response = new StringBuffer();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read are each limited to 10 seconds; hitting either limit raises an
            // IOException for the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.getRequestMethod();
            // getInputStream throws an IOException for error status codes, so only successful
            // responses reach the read loop.
            InputStream inputStream = connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            String inputLine;
            // readLine strips line terminators, so a multi-line body is joined into one string,
            // which still parses as JSON.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            inputStream.close();
            in.close();

        } catch (MalformedURLException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            response=null;
            throw ex;
        } finally {
            if (connection != null) {
                // Runs on both success and failure, so the connection is released before returning
                // or rethrowing.
                connection.disconnect();
            }
        }
        if (response == null) {
            return "";
        }

        return response.toString();
    }

    /**
     * Sends a POST with JSON content headers, reads the body the same way as the GET helper, and
     * prints it to standard output instead of returning it.
     */
    protected static void callPostRequestURL(String requestUrl) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);

            //create the connection
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            //add HTTP headers
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept","application/json");
            // Uses the same 10 second connect and read limits as the GET helper.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream ots=null;
            try {
                ots = conn .getOutputStream ();
            }catch(NullPointerException e) {
            } catch(Exception e) {
                throw e;
            }

            DataOutputStream wr = new DataOutputStream(ots);
            wr.writeBytes("test");
            wr.flush();
            wr.close();


            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            System.out.println(response.toString()+"\n");

        } catch (MalformedURLException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ex;
        } finally {
            //close disconnect the HttpURLConnection
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
