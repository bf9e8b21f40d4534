package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reporter (optionally along with other classes) contains complex asynchronous persistent JSON
 * results reporting, which requires calling method
 * processReporting() as often as possible
 */
final class Reporter {
    final String waitingSessionsJsonsFilename;
    final String failedResultJsonsFilename;
    final ResultPackager packager;
    String apiKey;
    /**
     * Instance specific final CONSTANTS
     */
    private final String TAG;
    Context ctx;
    private URL reportUrl;
    /**
     * CONSTRUCTOR: Instance constants This class reads all the measurement results, each as its
     * own newline
     * delimited JSON document, and after it has either successfully transferred them to the collection
     * server,
     * or finally
     * failed to transfer them after several retries, it clears the input files.
     *
     * @param context
     * @param rp
     * @param reportingUrl    The url of the server to report to.
     * @param uniqueFilesname The common name for all the persistent files of this instance.
     */
    Reporter(Context context, ResultPackager rp, String reportingUrl, String uniqueFilesname) {
        this.ctx = context;
        // Preferences and file names are all built from uniqueFilesname, so instances with
        // different names keep separate state.
        this.TAG = uniqueFilesname + "Reporter";
        packager = rp;
        try {
            // An invalid URL is only printed and leaves reportUrl null.
            this.reportUrl = new URL(reportingUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.waitingSessionsJsonsFilename = uniqueFilesname + "WaitingJsons.txt";
        this.failedResultJsonsFilename = uniqueFilesname + "FailedJsons.txt";
    }

    /**
     * Stores the session persistently and then starts reporting if it is due.
     *
     * @param session
     */
    final void storeSession(JSONObject session) {
        // A null session is ignored and does not trigger reporting.
        if (session != null) {
            storeSessionJSON(session);
            processReporting();
        }
    }

    /**
     * Call this method asynchronously as often as possible. Checks if there has been a retry interval
     * passed since last successful or unsuccessful result sending, and if it has, then sends the
     * stored results.
     *
     * @return If a the conditions for reporting are fullfilled reporting is done an true is
     *         returned. False is returned if nothing is done.
     */
    final boolean processReporting() {
        boolean ret = false;
        // lastSend defaults to 0, so a fresh install is due once the clock value exceeds six
        // hours.
        SharedPreferences SPR = this.ctx.getSharedPreferences(this.TAG, 0);
        long sendInterval = Time.getWallclockMonotonicTimeMillis() - SPR.getLong("lastSend",
                0L);

        if (sendInterval >= 21600000L) { // SEND conditions: at least 6h since the last send
            // Wi-Fi on a charger gets 3 tries, and Wi-Fi alone gets 2 if the power state allows.
            // Any network gets 1 after 16 h, and after 32 h one try happens regardless of the
            // power state.
            if (PowerSave.wifiConnected && PowerSave.powerConnected) {
                this.sendReport(3);
                ret = true;
            } else if (PowerSave.wifiConnected && PowerSave.isResultReportingAllowed()) {
                this.sendReport(2);
                ret = true;
            } else if (PowerSave.isResultReportingAllowed() &&
                    sendInterval > 57600000L) { // 16h
                this.sendReport(1);
                ret = true;
            } else if (sendInterval > 115200000L) { // 32h
                this.sendReport(1);
                ret = true;
            }
        }
        // True means a send was scheduled, not that it finished. lastSend only moves once the send
        // has run.
        return ret;
    }

    /**
     * This functions send collected data and clears the data files.
     *
     * @param retryCount The number of times to try sending the data.
     */
    final void sendReport(final int retryCount) {
        // Any exception is swallowed. lastSend is then not updated, so the next processReporting
        // call can schedule again.
        TrackerService.runAsync(new Runnable() {
            public final void run() {
                try {
                    sendNotSentResults(retryCount);
                } catch (Exception ignored) {}
            }

        }, 10000L);

    }

    /**
     * Appends a never-sent session to the waiting sessions file as a single JSON document.
     */
    private synchronized void storeSessionJSON(JSONObject session) {
        Util.criticalOperationStart();

        try {
            // org.json's toString writes one line. The readers skip the blank line after it and
            // treat every non-empty line as one document.
            String sessionStorageString = session.toString() + "\n\n";
            FileOutputStream fos = ctx.openFileOutput(waitingSessionsJsonsFilename,
                    Context.MODE_APPEND);
            fos.write(sessionStorageString.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Util.criticalOperationStop();
    }

    private synchronized void storeSingleFailedResult(String json) {
        Util.criticalOperationStart();

        String failedResultStorageString = json + "\n\n";

        try {
            // Failures go to a .tmp file, not the failed file the reader may still be reading.
            // renameFailedTemp swaps it in afterwards.
            FileOutputStream fosf = ctx.openFileOutput(failedResultJsonsFilename + ".tmp",
                    Context.MODE_APPEND);
            fosf.write(failedResultStorageString.getBytes());
            fosf.close();
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        Util.criticalOperationStop();
    }

    /**
     * Sync called method that safely renames the failed temporary files to the actual failed results
     * file.
     */
    private synchronized void renameFailedTemp() {
        // Called after a round has read both sources.
        File oldfile =
                ctx.getFileStreamPath(failedResultJsonsFilename + ".tmp");
        File newfile =
                ctx.getFileStreamPath(failedResultJsonsFilename);

        // Failed results were stored during this round.
        if (oldfile.exists()) {
            oldfile.renameTo(newfile);
        // New failed data was not added so we delete the old failed result file.
        } else if (newfile.exists()) {
            newfile.delete();
        }
    }

    /**
     * Reads the waiting sessions first, in batches, then the failed results one line at a time. A
     * fresh reader is made per round, so it starts at the top of both files.
     */
    final class NotSentResultReader {
        volatile boolean notSentSessionsRead = false;
        volatile boolean failedSessionsRead = false;
        /** Length of the waiting sessions file when the reader was done with it. */
        long sessionsLength;
        private FileInputStream sessionInput;
        private DataInputStream in;
        private BufferedReader br;
        private FileInputStream failedInput;
        private DataInputStream fin;
        private BufferedReader fbr;

        /**
         * Returns the next batch of not reported sessions, or else the next failed result, as
         * JSON in string
         **/
        final synchronized String readNext() {
            // Returns null when a source runs out, so callers must loop on the flags, not on null.
            String json = null;
            if (!this.notSentSessionsRead) {
                // Under the reporter's lock, so no session is stored between the reader's end of
                // the file and the length taken there.
                synchronized (Reporter.this) {
                    json = readOneNotSentSessionResult();
                }
            } else if (!this.failedSessionsRead) {
                // Fallback to sending failed results that are in the old file.
                json = readOneFailedResult();
            }

            return json;
        }

        private String readOneFailedResult() {
            if (this.failedSessionsRead) {
                return null;
            }

            // load failed results. text-file with json single new-line delimited lines
            String json = null;
            try {
                if (this.failedInput == null) {
                    this.failedInput = ctx.openFileInput(failedResultJsonsFilename); // <- FileNotFound
                    this.fin = new DataInputStream(this.failedInput);
                    this.fbr = new BufferedReader(new InputStreamReader(this.fin));
                }
                // Each non-empty line is a whole earlier POST body and is resent unchanged.
                while ((json = fbr.readLine()) != null) { // <- IO Exception
                    if (json.length() > 0) {
                        return json;
                    }
                }
                if (json == null) {
                    this.failedSessionsRead = true;
                    if (this.failedInput != null) {
                        this.failedInput.close();
                    }

                }
            } catch (FileNotFoundException none) {
            } catch (IOException ignore) {
            }

            // A missing file or a read error counts as done, so the send loop still ends.
            this.failedSessionsRead = true;
            return null;
        }

        private String readOneNotSentSessionResult() {
            if (this.notSentSessionsRead) {
                return null;
            }
            String json = null;

            try {
                if (this.sessionInput == null) {
                    this.sessionInput = ctx.openFileInput(waitingSessionsJsonsFilename); // <- FileNotFound
                    this.in = new DataInputStream(this.sessionInput);
                    this.br = new BufferedReader(new InputStreamReader(this.in)); // <- IO Exception
                }
                // The session that pushes the count past 2,000,000 characters is still included,
                // so a batch can exceed the limit by one session.
                int strlen = 0; //  approx string lentgth
                JSONArray oldData = new JSONArray();
                while ((json = this.br.readLine()) != null) { // <- IO Exception
                    if (json.length() <= 0) {
                        continue;
                    }
                    // read sessions until about 2 MB of text has been collected
                    strlen += json.length();
                    // A line that is not valid JSON ends reading of the whole waiting file through
                    // the catch below.
                    oldData.put(new JSONObject(json));
                    if (strlen > 2000000L) {
                        break;
                    }
                }
                if (oldData.length() > 0) {
                    JSONObject sessionContainingJson = new JSONObject();
                    sessionContainingJson.put("sessions", oldData);
                    sessionContainingJson.put("device", packager.device.toJson());
                    if (packager.cli == null) {
                        packager.cli = new Client(packager.ctx, "pelnevel360", ResultPackager.brand,
                                "0.2.100", ResultPackager.licenseKey);
                    }
                    sessionContainingJson.put("client", packager.cli.toJson());
                    // batch id: time-based value whose last 4 digits are a checksum
                    long batchTime = Time.getWallclockTimeMillis() * 10000L;
                    sessionContainingJson.put("batchId",
                            batchTime + (oldData.length() + packager.checksums(batchTime)) % 10000);
                    return sessionContainingJson.toString();
                } else if (json == null) {
                    this.notSentSessionsRead = true;
                    if (this.sessionInput != null) {
                        this.sessionInput.close();
                    }

                }
            } catch (FileNotFoundException ignore) {
            } catch (IOException ignore) {
            } catch (JSONException ignore) {
            }

            this.sessionsLength = ctx.getFileStreamPath(waitingSessionsJsonsFilename).length();
            this.notSentSessionsRead = true;
            return null;
        }
    }

    /**
     * Sends the waiting sessions and the earlier failed results with HTTPS POST and checks for
     * success. Results that could not be sent are stored for a later attempt, and the waiting
     * sessions file is cleared. This method should not be run on the UI thread!
     *
     * @param retries Numnber of tries to send the report.
     * @return The number of results that could not be sent in the last try.
     * @throws JSONException
     */
    final int sendNotSentResults(int retries) throws JSONException {
        Util.criticalOperationStart();
        // use fingerprint as API key
        if (this.apiKey == null || this.apiKey.isEmpty()) {
            // Falls back to the device fingerprint when no key was set.
            this.apiKey = Client.getFingerprintStr(this.ctx);
        }
        int errors = 0;
        NotSentResultReader nr = null;

        // loop sending data until all is sent
        while (retries > 0) {
            // loop until both the waiting sessions and the failed results have been read
            nr = new NotSentResultReader();
            String postData = null;
            errors = 0; // Otherwise with retries multiple errors are counted to the same result
            while (!(nr.notSentSessionsRead && nr.failedSessionsRead)) {
                try {
                    postData = nr.readNext(); // <! NotSentResultReader FileIO *2
                    // Null also arrives when a source runs out, and the flags then end the loop.
                    if (postData == null) {
                        continue;
                    }

                    // Send reports and get the HTTP response stream as string
                    String responseData = null;
                    HttpsURLConnection urlConnection =
                            (HttpsURLConnection) this.reportUrl.openConnection();
                    urlConnection.setDoInput(true);
                    // Make POST data content
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Matches the body, which is gzipped below.
                    urlConnection.setRequestProperty("Content-Encoding", "gzip");
                    // add current API-key (sent on every request):
                    if (this.apiKey != null) {
                        urlConnection.setRequestProperty("API-key", apiKey);
                    }

                    // start send
                    urlConnection.connect();

                    // write gzipped POST data + flush
                    DataOutputStream printout =
                            new DataOutputStream(urlConnection.getOutputStream());
                    printout.write(Util.gzip(postData));
                    printout.flush();
                    printout.close();

                    // get data sending HTTP status code
                    int responseCode = urlConnection.getResponseCode();

                    boolean createdSuccessfully = false;
                    // Every 4xx is counted as delivered, because handleErrorResponse returns true.
                    // Such data is neither stored nor retried.
                    if (responseCode >= 400 && responseCode < 500) {
                        createdSuccessfully = handleErrorResponse(urlConnection, responseCode);
                        urlConnection.disconnect();
                    } else {
                        // HttpURLConnection throws here for 5xx codes, so those land in the catch
                        // and are stored as failed.
                        responseData = readResponse(urlConnection.getInputStream());
                        urlConnection.disconnect();

                        // Success is judged by the body containing "created", not by the status
                        // code alone.
                        createdSuccessfully = responseData != null &&
                                responseData.contains("created");
                    }

                    // Check status
                    if (!createdSuccessfully) {
                        Log.w(TAG, "sending failed, trying again later.");
                        storeSingleFailedResult(postData);
                        errors++;
                    }
                } catch (OutOfMemoryError tooBig) {
                    Log.i(TAG, "data was too big to handle, so discarding...");
                } catch (Exception e) {
                    // catches IOException, url exceptions and outputstream exceptions
                    Log.w(TAG, "sending failed with exception, trying again later.");
                    e.printStackTrace();
                    if (postData != null) {
                        storeSingleFailedResult(postData);
                        errors++;
                    }
                }
            }

            // Rename failed results file.
            renameFailedTemp();
            // The waiting sessions are cleared by rewriting the file; those that failed
            // are kept in the failed results file. Sessions stored after the reader came to the
            // end of the file are written back.
            try {
                synchronized (this) {
                    FileInputStream rest = ctx.openFileInput(waitingSessionsJsonsFilename);
                    rest.skip(nr.sessionsLength);
                    byte[] stored = new byte[rest.available()];
                    new DataInputStream(rest).readFully(stored);
                    rest.close();
                    // Mode 0 truncates the file, so sessions already sent or kept in the failed
                    // file are not read again.
                    FileOutputStream fosNuke = ctx.openFileOutput(waitingSessionsJsonsFilename,
                            0);
                    fosNuke.write(stored);
                    fosNuke.close();
                }
            } catch (FileNotFoundException ignore) {
            } catch (IOException no) {
            }

            // try again to send the failed results
            if (errors == 0) {
                break;
            }
            retries--;
        }

        // ---- MEASUREMENT SENDING FINISHED, HANDLE CONSEQUENCES HERE ----

        // set shared preference (last time data storage was cleared, and data sending was
        // attempted)
        SharedPreferences.Editor sprE = ctx.getSharedPreferences(TAG, 0).edit();
        long now = Time.getWallclockMonotonicTimeMillis();
        if (errors == 0) {
            sprE.putLong("lastStorageClear", now);
        } // only when everything was sent
        // Updated even after failures, so the next attempt waits at least another six hours.
        sprE.putLong("lastSend", now); // update last send attempt time
        sprE.commit();

        Util.criticalOperationStop();
        // Counts failures of the last round only, since errors is reset each round.
        return errors;
    }

    /**
     * Lines are joined without separators. Any error, including a null stream, gives null.
     */
    private static String readResponse(InputStream is) {
        String responseData = null;
        try {
            BufferedReader breader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = breader.readLine()) != null) {
                sb.append(s);
            }
            breader.close();
            responseData = sb.toString();
        } catch (Exception e) {
        }
        return responseData;
    }

    /**
     * Always returns true. A 403 whose JSON reason is "blacklisted" stops collection and persists
     * that. Without bandwidth statistics it also sets dontRun, stops scanning and stops the
     * service.
     */
    private static boolean handleErrorResponse(HttpsURLConnection urlConn, int responseCode) {
        String r = readResponse(urlConn.getErrorStream());
        try {
            if (r != null) { // r contains the server error response
                JSONObject rj = new JSONObject(r);
                // A missing reason or a non-JSON body throws JSONException, which is only printed.
                if (responseCode == 403 && rj.get("reason").equals("blacklisted")) {
                    TrackerService ts = TrackerService.instance;
                    TrackerService.dontCollect = true;
                    SharedPreferences.Editor se = TrackerService.SP.edit().
                            putBoolean("dontCollect", true);
                    if (!ts.optBandwidthStatistics) {
                        se.putBoolean("dontRun", true);
                        se.commit();
                        if (ts.commonReceiver != null) {
                            ts.unregisterReceiver(ts.commonReceiver);
                        }
                        if (ts.scanThread != null){
                             ts.scanThread.scan = false;
                        }
                        ts.stopSelf();
                    }else {
                        se.commit();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
