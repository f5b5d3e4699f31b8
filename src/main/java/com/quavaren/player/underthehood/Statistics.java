/*
 * Builds analytics records as '#'-separated key=value strings, each ending with the current
 * trailer, and queues them on the caller's thread. A background worker sends them in batches.
 * process prefixes the batch with packageHeader, appends each record's age in seconds and a "$$"
 * separator, URL-encodes the whole payload and POSTs it through send. Records leave the queue only
 * after the server accepts them. terminate must be called for the final flush and save to run.
 * Saved lines hold the data and the creation time in milliseconds, joined by "??".
 */
package com.quavaren.player.underthehood;

import android.util.Log;

import com.quavaren.player.activities.Player;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.objects.StatVars;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Queues analytics records in memory. A worker thread sends them in batches while online; on
 * terminate it sends the rest, and appends what was not sent to a per-edition file that a later
 * instance resends.
 */
public class Statistics {
    /**
     * "$$" ends each record inside a request payload. "??" separates the data from its millisecond
     * timestamp in saved files.
     */
    private static final String DELIMITER = "$$";
    private static final String DELIMITER_SAVED = "??";
    /**
     * A reply counts as accepted only if it contains this substring.
     */
    private static final String RESPONSE_OK = "&ok=true&";
    private static final String PLAYER = "android_app";
    private static final int BATCH_QUANTITY = 100; // number of records to process in one request
    private static final long WORKER_SLEEP_TIME = 20000;    // 20 seconds
    /**
     * In seconds (864000). process clamps record ages to this range, but processSavedStats does
     * not.
     */
    private static final long DELTA_TIME_CUTOFF = 60 * 60 * 24 * 10; //10 days
    private static final String TAG = "ZenneVel5";
    public String extraUrlPostParams;
    /**
     * volatile so the worker thread sees the flag that terminate sets from another thread.
     */
    private volatile boolean terminated = false;
    private boolean firestorm;
    private int editionId;
    private int uniqueId;
    private int project_id;
    private String openId;
    private String analyticsWebsiteId;
    private String deviceResolution;
    private String userAgentString;
    private String packageHeader;
    private String trailer;

    // The UI thread adds records while the worker reads and removes them.
    private Vector<Record> waitList = new Vector<>();


    public Statistics(int edition_id, int unique_id,
                      String userAgentString, StatVars statVars, boolean firestorm) {
        terminated = false;
        editionId = edition_id;
        uniqueId = unique_id;
        this.userAgentString = userAgentString;
        this.firestorm = firestorm;
        project_id = statVars.project_id;
        analyticsWebsiteId = statVars.analyticsWebsiteId;
        deviceResolution = statVars.deviceResolution;

        if ((statVars.randomASPid != null) && (statVars.randomASPid != "")) {
            openId = statVars.randomASPid;
        } else {
            // Used when StatVars supplies no id. It ends up in every record's trailer and in the
            // rqh URL parameter.
            openId = Common.randomString(10);
        }

        // store this string for further calculations
        if (statVars.siteId > 0) {
            // Appended to every record. Site fields are included only when siteId is positive. For
            // example, edition 7, openId X and status 2 give "#e=7#o=X#sn=2".
            trailer = new StringBuilder()
                    .append("#e=" + editionId)
                    .append("#o=" + openId)
                    .append("#si=" + statVars.siteId)
                    .append("#sui=" + statVars.siteUserId)
                    .append("#sn=" + statVars.statusNumber)
                    .toString();
        } else {
            trailer = new StringBuilder()
                    .append("#e=" + editionId)
                    .append("#o=" + openId)
                    .append("#sn=" + statVars.statusNumber)
                    .toString();
        }

        // Starts each payload as "a=<agent>#u=<uniqueId>#", so the first record follows the
        // trailing '#'.
        packageHeader = new StringBuilder()
                .append("a=" + this.userAgentString)
                .append("#u=" + uniqueId) // a header
                .append("#")
                .toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /**
                     * - while CHECK for end of the thread
                     * - sleep
                     * - check again for end of thread
                     * - start sending if the device is online
                     */
                    while (!terminated) {
                        // Because of this sleep, terminate can take up to 20 seconds to take
                        // effect. When the loop ends, the worker sends everything if online and
                        // then saves whatever is still queued.
                        Thread.sleep(WORKER_SLEEP_TIME);

                        if ((!terminated) && (Player.deviceIsOnline)) {
                            process(false);
                        }
                    }

                    /**
                     * - process everything, then save what is left (everything while offline)
                     */
                    if (Player.deviceIsOnline) {
                        process(true);
                    }
                    save();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "***Statistics");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        // Saved files are resent only if the device is online when this instance is created.
        if (Player.deviceIsOnline) {
            // if online, analyze saved stats files and, optionally, process 'em
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    processSavedStats();
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }


    /**
     * Only records queued after this call get the new openId and trailer. Queued records keep the
     * strings that were built when they were added. The rebuilt packageHeader uses the same values
     * as before.
     */
    public void update(StatVars statVars) {
        trailer = null;
        openId = null;

        if ((statVars.randomASPid != null) && (statVars.randomASPid != "")) {
            openId = statVars.randomASPid;
        } else {
            openId = Common.randomString(10);
        }

        // store this string for further calculations
        if (statVars.siteId > 0) {
            trailer = new StringBuilder()
                    .append("#e=" + editionId)
                    .append("#o=" + openId)
                    .append("#si=" + statVars.siteId)
                    .append("#sui=" + statVars.siteUserId)
                    .append("#sn=" + statVars.statusNumber)
                    .toString();
        } else {
            trailer = new StringBuilder()
                    .append("#e=" + editionId)
                    .append("#o=" + openId)
                    .append("#sn=" + statVars.statusNumber)
                    .toString();
        }

        packageHeader = new StringBuilder()
                .append("a=" + userAgentString)
                .append("#u=" + uniqueId) // a header
                .append("#")
                .toString();
    }


    private boolean send(String data) {
        try {
            // With firestorm set and no "v=5" already in the URL, "v=5&" is inserted before "st=".
            // For example, "...?st=x" becomes "...?v=5&st=x&rqh=abc".
            String url = firestorm && !Vars.StatisticsPostURL.contains("v=5") ?
                    Vars.StatisticsPostURL.replace("?st=", "?v=5&st=") + (openId != null ? "&rqh=" +
                            openId : "") :
                    Vars.StatisticsPostURL + (openId != null ? "&rqh=" + openId : "");

            HttpURLConnection connection = (HttpURLConnection) new URL(Common.serverUrl(url)).openConnection();
            connection.setRequestProperty("Content-Length", Integer.toString(data.getBytes()
                    .length));
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true); // this method requests for OutputStream object

            DataOutputStream paramsOuputStream = new DataOutputStream(connection
                    .getOutputStream());
            paramsOuputStream.writeBytes(data);
            paramsOuputStream.flush();
            paramsOuputStream.close();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"), 8192);

            String line, result = "";
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();

            connection.disconnect();

            // An HTML page counts as a failure, and so does any reply without RESPONSE_OK or any
            // exception. Returning false leaves the caller's data in place for a later attempt.
            if (result.startsWith("<!DOCTYPE")) {
                Log.d(TAG, "Statistics.send ERROR 500 response=" + result);
                return false;
            } else if (!result.contains(RESPONSE_OK)) {
                Log.d(TAG, "Statistics.send NOT OK response=" + result);
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.d(TAG, "Statistics.send: " + e.getMessage());

            return false;
        }
    }


    public void terminate() {
        terminated = true;
    }


    private void process(boolean whole) {
        int quantity;

        // An empty queue makes no request.
        if (waitList.isEmpty()) {
            return;
        }

        // A partial run sends at most 100 records. For example, with 250 queued, the records go
        // out as 100, 100 and then 50 on successive wakes 20 seconds apart.
        if (whole) {
            quantity = waitList.size();
        } else {
            quantity = BATCH_QUANTITY;
            if (waitList.size() <= BATCH_QUANTITY) {
                quantity = waitList.size();
            }
        }

        StringBuilder dataBuilder = new StringBuilder(quantity);
        dataBuilder.append(packageHeader);

        // Records added while the request is in flight land after index quantity-1. Removing
        // indices quantity-1 down to 0 therefore removes exactly the records that were sent. Going
        // from the top down keeps the lower indices stable during removal.
        int lastSentIndex = quantity - 1;
        long delta;
        for (int i = 0; i < quantity; i++) {
            // Age in seconds, clamped to 0..864000. A 30-second-old record gets "#t=30$$"
            // appended.
            delta = (new Date().getTime() - waitList.get(i).timeStamp) / 1000;
            if (delta < 0) {
                delta = 0;
            }
            if (delta > DELTA_TIME_CUTOFF) {
                delta = DELTA_TIME_CUTOFF;
            }
            dataBuilder.append(waitList.get(i)
                    .data + "#t=" + delta + DELIMITER);
        }

        // On failure the batch stays queued and is rebuilt with fresh ages on the next wake.
        if (send("st=" + Common.urlencodeAll(dataBuilder.toString()))) {
            for (int i = lastSentIndex; i > -1; i--) {
                waitList.remove(i);
            }
            waitList.trimToSize();
        }
    }


    /**
     * Appends to <editionId>.txt, so earlier unsent records in the file are kept. The queue itself
     * is not cleared. Lines store the creation time rather than an age, so the age can be
     * recomputed when the records are resent.
     */
    private void save() {
        int quantity = waitList.size();
        if (quantity == 0) {
            return;
        }

        File statsDirectory = new File(Storage.appStatsDirectory());
        if (!statsDirectory.isDirectory()) {
            statsDirectory.mkdirs();
        }

        try {
            File statsFile = new File(statsDirectory.getPath() + "/" + editionId + ".txt");
            FileWriter writer = new FileWriter(statsFile, true); // append

            String record;
            for (int i = 0; i < quantity; i++) {
                record = waitList.get(i).data + DELIMITER_SAVED + waitList.get(i).timeStamp;
                writer.write(record + System.getProperty("line.separator"));
            }

            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.d(TAG, "Statistics.save: " + e.getMessage());
        }
    }


    public void actionPublicationOpen() {
        waitList.add(new Record("m=93" + trailer));
    }


    public void actionPageOpen(int id, int source) {
        waitList.add(new Record("m=1#i=" + id + "#s=" + source + trailer));
    }


    public void actionLink(int index) {
        waitList.add(new Record("m=2#i=" + index + trailer));
    }


    /**
     * n3 is scaled by 100 and truncated, so 1.257 is sent as 125.
     */
    public void actionZoom(int id, int n1, int n2, float n3, boolean firestorm) {
        waitList.add(new Record("m=16#i=" + id + "#n1=" + n1 + "#n2=" + n2 + "#n3=" +
                (int) (n3 * 100) +
                trailer));
    }


    public void actionTap(int id, int n1, int n2, float n3, boolean firestorm) {
        waitList.add(new Record("m=15#i=" + id + "#n1=" + n1 + "#n2=" + n2 + "#n3=" +
                (int) (n3 * 100) +
                trailer));
    }


    public void actionVideo(int action) {
        waitList.add(new Record("m=4#s=2#i=" + action + trailer));
    }


    public void actionAudio(int action) {
        waitList.add(new Record("m=12#s=2#i=" +  action + trailer));
    }


    public void actionYouTube(int action) {
        waitList.add(new Record("m=5#s=2#i=" + action + trailer));
    }


    public void actionGalleryFullScreen(int gallery) {
        waitList.add(new Record("m=27#i=" + gallery + "#s=3" + trailer));
    }


    public void actionGallerySelectImage(int gallery, int image) {
        waitList.add(new Record("m=27#i=" + gallery + "#s=1#n1=" + image + trailer));
    }


    public void actionDownload(int kind) {
        waitList.add(new Record("m=47#s=" + kind + trailer));
    }


    /**
     * Runs on its own thread alongside the worker. It reads every file in the stats directory,
     * whatever its edition, into a single payload. Files are deleted only if that one send
     * succeeds; otherwise they remain for a later instance.
     */
    private void processSavedStats() {
        File statsDirectory = new File(Storage.appStatsDirectory());
        if (!statsDirectory.isDirectory()) {
            statsDirectory.mkdirs();
        }

        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append(packageHeader);

        List<File> filesToDelete = new ArrayList<File>();

        String line;
        FileReader reader;
        BufferedReader bufferedReader;
        int position;
        long externalTimeStamp;
        long delta;

        for (File statsFile : statsDirectory.listFiles()) {
            try {
                reader = new FileReader(statsFile);
                bufferedReader = new BufferedReader(reader, 8192);

                while ((line = bufferedReader.readLine()) != null) {
                    position = line.indexOf(DELIMITER_SAVED);
                    // A line without "??" or with a non-numeric tail throws here. That skips the
                    // rest of this file and jumps to the catch block.
                    externalTimeStamp = Long.parseLong(line.substring(position + DELIMITER_SAVED
                                    .length(),
                            line.length()));
                    // calculate elapsed seconds since it was stored
                    delta = (new Date().getTime() - externalTimeStamp) / 1000;
                    dataBuilder.append(
                            line.substring(0, position) + "#t=" + delta + DELIMITER);
                }
                reader.close();

                // A file is deleted once the combined send succeeds.
                filesToDelete.add(statsFile);
            } catch (Exception e) {
                Log.d(TAG, "Statistics.cleaner: " + e.getMessage());
                // The lines read before the error are sent, so the file goes with the others.
                filesToDelete.add(statsFile);
            }
        }

        // send data
        boolean result = false;
        // No request is made when there is no saved file.
        if (filesToDelete.size() > 0) {
            // All saved files go out in one request, without the 100-record batching that process
            // uses.
            result = send("st=" + Common.urlencodeAll(dataBuilder.toString()));
        }

        if (result) {
            for (int i = 0; i < filesToDelete.size(); i++) {
                filesToDelete.get(i).delete();
            }
        }
    }


    /**
     * Holds one queued record. timeStamp is its creation time in milliseconds, which both process
     * and save rely on.
     */
    private class Record {
        public String data;
        public long timeStamp;


        public Record(String data) {
            timeStamp = new Date().getTime();
            this.data = data;
        }
    }
}
