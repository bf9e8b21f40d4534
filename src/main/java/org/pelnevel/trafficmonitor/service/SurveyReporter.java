/*
 * Sends a survey rating array to a reporting URL together with client, device, operator and, when
 * one can be found, location details. sendResults starts a HandlerThread and does all the work on
 * it. It reads the operator from the SIM and network, then asks the network and GPS providers for
 * a fix. Whichever listener callback or the one-minute timeout comes first builds the report. The
 * report is written to a private file before it is posted, and it is cleared only on a created or
 * ok answer, so a later sendResults(null) retries a failed post. _operator, _location and
 * surveyJSON carry state through one send.
 */
package org.pelnevel.trafficmonitor.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyReporter {
    private URL surveyReportUrl;
    final private TelephonyManager tele;
    final private LocationManager lm;
    private Handler handler;
    private HandlerThread handlerThread;
    private final String apiKey;
    private final String licenseKey;
    private final String brand;
    private LocationListener locationListener;
    private Context service;
    private JSONArray surveyJSON;
    private Operator _operator;
    private Location _location;

    /**
     * Returns the operator codes and a Base64 SHA-256 hash of the subscriber id. If reading or
     * hashing the id fails, for instance when it is null, the hash stays null and the codes are
     * still tried.
     */
    @SuppressLint("MissingPermission")
    private Operator getOperator() {
        String imsihash = null;
        try {
            MessageDigest iDigest = MessageDigest.getInstance("SHA-256");
            iDigest.reset();
            byte[] bytIMSI = iDigest.digest(tele.getSubscriberId().getBytes());
            imsihash = Base64.encodeToString(bytIMSI, Base64.DEFAULT);
        } catch (Exception e) {
        }
        // The first three characters are the country code and the rest the network code, e.g.
        // "24405" gives "244" and "05". Without a SIM or a network the strings are too short, and
        // only the hash is kept.
        try {
            return new Operator(tele.getSimOperator().substring(0, 3), tele.getSimOperator().substring(3), imsihash, tele.getNetworkOperator().substring(0, 3), tele.getNetworkOperator().substring(3));
        } catch (Exception e) {
            return new Operator(null, null, imsihash, null, null);
        }
    }

    /**
     * Starts an asynchronous send of s and returns at once. Passing null sends nothing new and
     * only retries the stored unsent report.
     */
    public void sendResults(final JSONArray s) {
        // A send still under way keeps this reporter's fields, so a new one goes through a reporter
        // of its own.
        if (handlerThread != null && handlerThread.isAlive()) {
            new SurveyReporter(service, String.valueOf(surveyReportUrl), brand, apiKey, licenseKey).sendResults(s);
            return;
        }
        this.surveyJSON = s;
        // The location updates below are requested from this thread, so their callbacks run on its
        // looper, and quitting it also drops the pending timeout.
        this.handlerThread = new HandlerThread("pelnevel360");
        this.handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (s == null) {
                    sendNotSentResult();
                    handlerThread.quit();
                    return;
                }

                // Set before the location wait, so sendSurveyResults can rely on _operator;
                // getOperator never returns null.
                _operator = getOperator();

                try {
                    locationListener = new LocationListener() {
                        @Override
                        public final void onStatusChanged(String provider, int status, Bundle extra) {
                            // A status change ends the wait: the passive last known location, if
                            // any, is used, and the report is sent.
                            android.location.Location l = null;
                            try {
                                l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            } catch (SecurityException se) {
                                
                            } catch (Exception e) {
                                
                            }
                            if (l != null) {
                                _location = new Location(Time.getWallclockMonotonicTimeMillis(), l.getProvider(), l.getLongitude(), l.getLatitude(), l.getSpeed(), l.getAccuracy());
                            }
                            sendSurveyResults();
                        }

                        @Override
                        public final void onProviderEnabled(String provider) {

                        }

                        @Override
                        public final void onProviderDisabled(String provider) {
                            // Removes the listener from both providers, so a disabled provider
                            // ends the wait.
                            lm.removeUpdates(this);
                            android.location.Location l = null;
                            try {
                                l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            } catch (SecurityException se) {
                                
                            } catch (Exception e) {
                                
                            }
                            if (l != null) {
                                _location = new Location(Time.getWallclockMonotonicTimeMillis(), l.getProvider(), l.getLongitude(), l.getLatitude(), l.getSpeed(), l.getAccuracy());
                            }
                            sendSurveyResults();
                        }

                        @Override
                        public final void onLocationChanged(
                                android.location.Location location) {
                            try {
                                // Unregistered first, so a later fix from the other provider does
                                // not start a second report.
                                lm.removeUpdates(this);
                            }catch (Exception e){
                                
                            }

                            android.location.Location l = location;
                            // A null location, as passed by the timeout, falls back to the passive
                            // provider's last known fix; if that is missing too, the report goes
                            // without a location.
                            if (l == null) {
                                try {
                                    l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                } catch (SecurityException se) {
                                    
                                } catch (Exception e) {
                                    
                                }
                            }
                            if (l != null) {
                                _location = new Location(Time.getWallclockMonotonicTimeMillis(), l.getProvider(), l.getLongitude(), l.getLatitude(), l.getSpeed(), l.getAccuracy());
                            }
                            sendSurveyResults();
                        }
                    };
                    // Both providers feed one listener with a 100 ms minimum interval and no
                    // minimum distance, so the first fix from either of them sends the report.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 0, locationListener);
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
                    // Without a fix in a minute, the report goes out as when the fix has no
                    // location: with the passive last known one, if any.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            locationListener.onLocationChanged((android.location.Location) null);
                        }
                    }, 60000);

                } catch (SecurityException e) {
                    android.location.Location l = null;
                    try {
                        l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (SecurityException se) {
                        
                    } catch (Exception ex) {
                        
                    }
                    if (l != null) {
                        _location = new Location(Time.getWallclockMonotonicTimeMillis(), l.getProvider(), l.getLongitude(), l.getLatitude(), l.getSpeed(), l.getAccuracy());
                    }
                    sendSurveyResults();
                } catch (Exception e) {
                    android.location.Location l = null;
                    try {
                        l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (SecurityException se) {
                        
                    } catch (Exception ex) {
                        
                    }
                    if (l != null) {
                        _location = new Location(Time.getWallclockMonotonicTimeMillis(), l.getProvider(), l.getLongitude(), l.getLatitude(), l.getSpeed(), l.getAccuracy());
                    }
                    sendSurveyResults();
                }
            }
        });
    }

    /**
     * Builds the report from the shared fields and the ratings, stores and posts it, counts it
     * under surveyRating and ends the worker thread. It returns true once the post has been tried,
     * whether or not the server accepted it, because a refused report stays stored.
     */
    private boolean sendSurveyResults() {
        boolean result = false;

        try {
            JSONObject j = new JSONObject();
            j.put("client", Util.getClient(brand, licenseKey).toJson());
            j.put("device", new Device().toJson());
            j.put("operator", _operator.toJson());
            // Stays null when neither a fix nor a last known location was found.
            if (_location != null) {
                j.put("location", _location.toJson());
            }
            j.put("ratings",this.surveyJSON);

            String jsonStr = j.toString();
            
            // Storing before sending means a failed post leaves the payload on disk for the next
            // sendNotSentResult call. It also replaces any earlier unsent payload, since the file
            // holds only one; other reporters' sends wait, so none replaces it before its post.
            synchronized (SurveyReporter.class) {
                storeNotSentResult(jsonStr);
                sendNotSentResult();
            }
            Util.incrementCounter(service,"surveyRating");
            // Quitting the looper discards the pending one-minute timeout and any queued location
            // callbacks, so the report is not built again.
            handlerThread.quit();

            return true;
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            handlerThread.quit();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * A malformed url is only logged and leaves surveyReportUrl null; every post then fails inside
     * send, and the report stays in the unsent file.
     */
    public SurveyReporter(Context ctx, String url, String brand, String key, String lkey) {
        this.service = ctx;
        try {
            surveyReportUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        apiKey = key;
        licenseKey = lkey;
        this.brand = brand;
        tele = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Posts the stored report when the file's first line is non-empty and returns true only if the
     * response has a created or ok key. One line holds the whole report, since JSONObject.toString
     * emits no line breaks. A missing or empty file, a failed post or an unparseable response
     * returns false and leaves the file unchanged.
     */
    private boolean sendNotSentResult() {
        FileInputStream fis = null;
        boolean result = false;
        try {
            fis = service.openFileInput("unsent-survey.json");
            DataInputStream in = new DataInputStream(fis);
            String json = (new BufferedReader(new InputStreamReader(in))).readLine();

            if (json != null && json.length() > 0) {
                try {
                    JSONObject o = send(json);
                    if (o.has("created") || o.has("ok")) {
                        // Emptying the file rather than deleting it makes the next call read no
                        // line and send nothing.
                        storeNotSentResult("");
                        result = true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {

                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }

        return result;
    }

    /**
     * Overwrites the file instead of appending and syncs it to disk, so the stored report survives
     * if the process dies during the post. Errors are only logged and do not stop the post that
     * follows.
     */
    private void storeNotSentResult(String content) {
        FileOutputStream fos = null;
        try {
            fos = service.openFileOutput("unsent-survey.json", Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.getFD().sync();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try { if (fos != null) fos.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Posts jsonStr as UTF-8 with apiKey in the API-key header, then parses the whole response
     * body, lines joined, as one JSON object. The URL must be https, or the cast throws. A connect
     * or read over 15 seconds, an error status or a non-object body throws to the caller.
     */
    private JSONObject send(String jsonStr) throws IOException, JSONException {
        HttpsURLConnection urlConn = (HttpsURLConnection) this.surveyReportUrl.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setConnectTimeout(15000);
        urlConn.setReadTimeout(15000);
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Type", "application/json");
        urlConn.setRequestProperty("API-key", this.apiKey);

        urlConn.connect();

        DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
        out.write(jsonStr.getBytes("UTF-8"));
        out.flush();
        out.close();

        BufferedReader input = new BufferedReader(new InputStreamReader(
                urlConn.getInputStream()));
        String output;
        StringBuilder responseString = new StringBuilder();
        while ((output = input.readLine()) != null) {
            responseString.append(output);
        }
        input.close();

        urlConn.disconnect();

        return new JSONObject(responseString.toString());
    }
}
