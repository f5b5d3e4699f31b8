package com.quavaren.player.underthehood;

import android.util.Log;

import com.quavaren.player.objects.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an Infinity publication for offline use. It reads the file list, saves the start page,
 * fetches the files that page and its CSS reference, then fetches the listed pages, rewriting
 * links to point at the local copies.
 */
public class InfinityDownload {
    final public static int DOWNLOAD_ERROR = -1;
    final public static int DOWNLOAD_OK = 0;
    final public static int DOWNLOAD_CANCEL = 1;
    private static final String TAG = "ZenneVel5";
    private static final String LINK_HREF = "link href=";
    private static final String EDGE_DOWNLOAD = "<!-- edge_download -->";
    private static final String JAVASCRIPT = "language=\"javascript\"";
    private static final String[] URL_KEYS = {"src=", "href=", "edge_offline_content=", "url("};
    private static final String MARKER = "offline_files_list=";
    private static final String NO_DOWNLOAD_ROOT = "edc/";
    private Source[] sources;
    private String rootURL;
    private String rootPath;
    private List<FileWithReferer> additionalFiles;
    private List<String> edgeDownloadFiles;
    private boolean canceled = false;
    private int editionId;
    private int totalKB; // optionally gathered total size from the file list


    public OnInfinityDownloadEvents onInfinityDownloadEvents;


    /**
     * Infinity design publication downloader.
     *
     * @param edition_id     - for the publication's storage directory
     * @param url            - url to download from
     * @param progressPubVar - publication download progress
     * @return DOWNLOAD_OK if process has finished OK, DOWNLOAD_ERROR or DOWNLOAD_CANCEL otherwise
     */
    public int download(int edition_id, String url, Misc.OutInt progressPubVar) {
        // setOnInfinityDownloadListener must be called before this, because every phase calls the
        // listener without a null check.
        int status = DOWNLOAD_OK;
        int totalFiles;
        int failed = 0; // quantity of failed download attempts

        editionId = edition_id;
        sources = null; // initialize link arrays

        /**
         * Read offline_files_list webpage  --  phase 1
         */
        if (!getFileList(url)) {
            return DOWNLOAD_ERROR;
        } else {
            // This first count covers only the file list; it is raised at phase 3a and again at
            // phase 4a once more files are known.
            onInfinityDownloadEvents.onFilesCounted(sources.length);
        }

        rootPath = FileManipulator.getRootDirectory(editionId) + "/inf";

        /**
         * Save starting page --  phase 2
         */
        String startPage = rootPath + "/start.html";
        String destination;
        // The result is not checked. If the page is absent, parseStartPage logs the IOException
        // and both lists stay empty.
        FileManipulator.downloadFromUrl(url, startPage, progressPubVar);

        /**
         * Parse downloaded page for particular files --  phase 3
         */
        additionalFiles = new ArrayList<FileWithReferer>();
        edgeDownloadFiles = new ArrayList<String>();
        parseStartPage(startPage);

        /**
         * Counting required quantity (for a progress bar) --  phase 3a
         */
        totalFiles = sources.length + edgeDownloadFiles.size() + additionalFiles.size();
        onInfinityDownloadEvents.onFilesCounted(totalFiles);

        /**
         * Download edge_download source files and parse the css ones  --  phase 4
         */
        for (int i = 0; i < edgeDownloadFiles.size(); i++) {
            destination =
                    rootPath + "/" + extractFilePath(edgeDownloadFiles.get(i)).replace("/", "--");

            if (!FileManipulator.downloadFromUrl(edgeDownloadFiles.get(i), destination,
                    progressPubVar)) {
                failed += 1;
            }

            // The CSS must be parsed here, before phase 5, because parseCSS appends its url()
            // targets to additionalFiles.
            if (extractFileExt(edgeDownloadFiles.get(i)).equals("css")) {
                parseCSS(edgeDownloadFiles.get(i), destination);
                // Links inside the saved CSS are rewritten to the flattened local names.
                replaceURLs(destination, true);
            }

            // Progress advances even when the download failed, so the steps still add up to
            // totalFiles.
            onInfinityDownloadEvents.onItemDownloaded(true); // progress bar action
        }

        /**
         * recalculate required quantity (css files may add more files)  --  phase 4a
         */
        totalFiles = sources.length + edgeDownloadFiles.size() + additionalFiles.size();
        // This count must be repeated after phase 4, since it now includes the files found in the
        // CSS.
        onInfinityDownloadEvents.onFilesCounted(totalFiles);

        /**
         * Download additionalFiles source files  --  phase 5
         */
        edgeDownloadFiles = null; // no longer needed

        for (int i = 0; i < additionalFiles.size(); i++) {
            destination =
                    rootPath + "/" + extractFilePath(additionalFiles.get(i).name).replace("/", "--");

            // Only entries that came from relative CSS urls carry a referer (the CSS url). Entries
            // from the start page carry null.
            if (!FileManipulator.downloadFromUrlWithReferer(additionalFiles.get(i).name, destination
                    , progressPubVar, additionalFiles.get(i).referer)) {
                failed += 1;
            }

            onInfinityDownloadEvents.onItemDownloaded(true); // progress bar action
        }

        /**
         * Replace the links in the start page
         */
        additionalFiles = null; // no longer needed
        // The start page is rewritten only after everything it links to has been saved under its
        // flattened name.
        replaceURLs(startPage, true);

        onInfinityDownloadEvents.onItemDownloaded(false); // progress bar action

        /**
         * Download static pages  --  phase 6
         */
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                // Cancellation is checked only here and in getFileList. A cancel returns without
                // calling onDownloaded.
                if (canceled) {
                    return DOWNLOAD_CANCEL;
                }

                // Null or empty paths are neither downloaded nor counted as failures, but still
                // advance progress.
                if ((sources[i].path != null) && (sources[i].path.length() > 0)) {
                    destination = rootPath + "/" + sources[i].path;

                    // files must stay inside the publication directory
                    if (!isInsideDirectory(rootPath, destination)) {
                        // Paths that resolve outside rootPath, such as "../x", are counted as
                        // failures and never written.
                        failed += 1;
                        onInfinityDownloadEvents.onItemDownloaded(true); // progress bar action
                        continue;
                    }

                    // files under edc/ that already exist are not downloaded again
                    if (sources[i].path.startsWith(NO_DOWNLOAD_ROOT) && (new File(destination).exists
                            ())) {
                        onInfinityDownloadEvents.onItemDownloaded(true); // progress bar action
                        continue;
                    }

                    // rootURL and path are joined with no separator added, so rootURL must end
                    // with "/" when paths are relative.
                    if (!FileManipulator.downloadFromUrl(rootURL + sources[i].path, destination,
                            progressPubVar)) {
                        failed += 1;
                    }

                    // Listed HTML pages keep their directory layout, so only the host part of
                    // their links is stripped.
                    if (destination.endsWith(".html")) {
                        replaceURLs(destination, false);
                    }
                }
                onInfinityDownloadEvents.onItemDownloaded(true); // progress bar action
            }
        }

        sources = null; // no longer needed

        onInfinityDownloadEvents.onDownloaded();

        // if failure (fail rate) exceeds 3.1% then infinity download process should be
        // considered unsuccessful
        float failRate = (float) failed / totalFiles;
        Log.d(TAG, "InfinityDownload.failRate = " + failRate);
        status = failRate < 0.031F ? DOWNLOAD_OK : DOWNLOAD_ERROR;

        return status;
    }


    /**
     * Two requests are made. The first fetches the page and reads the offline_files_list
     * attribute; the second fetches the list that attribute points to.
     */
    private boolean getFileList(String url) {
        String response = Requests.getResponseFromURL(url);
        String[] rows;
        String[] items;

        // Requests returns a status code or "599" on failure. These are all shorter than 10
        // characters, so short responses are treated as errors.
        if (response.length() < 10) {
            return false;
        }

        int startPos = response.indexOf(MARKER);
        if (startPos == -1) {
            return false;
        } else {
            // The +1 assumes the value is double-quoted; endPos then finds the closing double
            // quote.
            startPos += MARKER.length() + 1; // skip the opening quote after '='
        }

        int endPos = response.indexOf("\"", startPos);
        if (endPos < 0) {
            return false; // string is not found
        }

        url = response.substring(startPos, endPos);
        if (url == null) {
            return false;
        }

        if (canceled) {
            return false;
        }

        response = Requests.getResponseFromURL(url);
        if (response.length() < 10) {
            return false;
        }

        // Row 0 carries the root URL. Each later row carries space-separated src=, size= and
        // total_kb= attributes. Requests drops the line breaks, so rows may end in "|" alone.
        rows = response.split("\\|\n?");
        if (rows.length == 0) {
            return false;
        }

        /**
         * Extract and resolve the root url of the publication file source address  --  e.g.
         * http://203.0.113.10/publication/infinity/  --  assuming all the files reside
         * in that place
         */
        int i;
        // Only the first token of row 0 is used, and only its text between the first and second
        // "=".
        items = rows[0].split(" ");
        items = items[0].split("=");
        rootURL = items[1].replace("\"", "").replace("\n", "");

        // There is one Source per row after the first, so a single row gives an empty array.
        sources = new Source[rows.length - 1];
        for (i = 1; i < rows.length; i++) {
            items = rows[i].split(" ");
            sources[i - 1] = new Source();
            for (int j = 0; j < items.length; j++) {
                if (items[j].startsWith("src=")) {
                    sources[i - 1].path = items[j].split("=")[1].replace("\"", "");
                } else if (items[j].startsWith("size=")) {
                    // A non-numeric value throws NumberFormatException, which propagates out of
                    // download().
                    sources[i - 1].size = Integer.parseInt(items[j].split("=")[1].replace("\"",
                            ""));
                } else if (items[j].startsWith("total_kb=")) {
                    // total_kb is stored both in totalKB and as that row's size.
                    totalKB = sources[i - 1].size =
                            Integer.parseInt(items[j].split("=")[1].replace("\"", ""));
                }
            }
        }

        return true;
    }


    public void setOnInfinityDownloadListener(OnInfinityDownloadEvents listener) {
        this.onInfinityDownloadEvents = listener;
    }


    public void setCanceled() {
        this.canceled = true;
    }


    /**
     * Rewrites the file in place. Every line, including the last, is written back with "\n". If
     * reading fails, the file is left untouched.
     */
    private void replaceURLs(String fileName, boolean removeQueryString) {
        try {
            File input = new File(fileName);
            BufferedReader reader = new BufferedReader(new FileReader(input));
            String line;

            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(replaceURL(line, removeQueryString));
                stringBuilder.append("\n");
            }
            reader.close();

            FileWriter writer = new FileWriter(fileName);
            writer.write(stringBuilder.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // replace URL if it is present in a string
    private String replaceURL(String line, boolean removeQueryString) {
        int linkPos = -1;
        int ammendedPos;
        int pos;
        char quoteCh;
        String url;
        String replacement;

        for (int i = 0; i < URL_KEYS.length; i++) {
            linkPos = line.indexOf(URL_KEYS[i]);
            if (linkPos != -1) {
                // check whether the key is empty
                ammendedPos = line.indexOf(URL_KEYS[i] + "\"\"");
                // If the first key found has an empty value, the next key in URL_KEYS is tried
                // instead.
                if (ammendedPos != -1) {
                    continue;
                }

                quoteCh = line.charAt((linkPos + URL_KEYS[i].length()));
                if ((quoteCh == '\"') || (quoteCh == '\'')) {
                    ammendedPos = line.indexOf(quoteCh, linkPos);
                } else {
                    // An unquoted value is taken to be url(...) and is closed by ')'.
                    quoteCh = ')';
                    ammendedPos = line.indexOf("(", linkPos);
                }

                if (ammendedPos == -1) {
                    return line;
                }
                ammendedPos += 1;

                // extract url
                pos = line.indexOf(quoteCh, ammendedPos);
                url = line.substring(ammendedPos, pos);

                // search from the start of the url
                pos = 0;
                // check whether the url contains protocol address
                ammendedPos = url.indexOf("//");

                if (ammendedPos != -1) {
                    // double slash is found: find the following slash
                    pos = ammendedPos + 2; // to search next "/" after "//"
                }

                // find the slash
                pos = url.indexOf("/", pos);

                // flatten the path into a single file name if requested
                if (removeQueryString) {
                    // substitute all the slashes in the path
                    replacement = url.substring(pos + 1).replace("/", "--");
                } else {
                    // leaving host/dest_dir part
                    replacement = url.substring(pos + 1);
                }

                // found URL has to be replaced by the extracted one
                line = line.replace(url, replacement);

                // Only the first matching key, and one URL, is rewritten per line. Every
                // occurrence of that exact URL in the line is replaced.
                break;
            }
        }

        return line;
    }


    private String extractFilePath(String url) {
        String result = url;
        int dPos = url.indexOf("//"); // double slash position indicating the protocol part
        int qPos = url.indexOf("\"\"");

        if ((dPos != -1) && (qPos == -1) || (qPos > dPos)) {
            // prepare search
            dPos += 2;  // search address right after the "//"

            // find subdomain delimiting slash
            int sPos = url.indexOf("/", dPos);
            result = url.substring(sPos);

            // find relative path address
            if (result.startsWith("/")) {
                result = url.substring(sPos).substring(1);
            }

        } else if (url.startsWith("/")) {
            result = url.substring(1);
        }

        return removeParameters(result);
    }


    private String extractFileName(String url) {
        String result = url;
        int sPos = url.lastIndexOf("/");

        if (sPos >= 0) {
            result = url.substring(sPos + 1);
        }

        return result;
    }


    /**
     * Returns the text after the last dot, or "" if there is none. For example, "b.css" gives
     * "css", but "b.css?v=1" gives "css?v=1".
     */
    private String extractFileExt(String url) {
        String result = "";
        int dotPos = url.lastIndexOf(".");

        if (dotPos >= 0) {
            result = url.substring(dotPos + 1);
        }

        return result;
    }


    // scans "start.html" for additionalFiles
    private void parseStartPage(String destination) {
        // In a javascript line, the first src= value goes to additionalFiles. In an edge_download
        // or "link href=" line, the first href= value goes to edgeDownloadFiles if the line is
        // marked or the value ends in css; otherwise it goes to additionalFiles. Tokens are split
        // on spaces.
        try {
            File input = new File(destination);
            BufferedReader reader = new BufferedReader(new FileReader(input));
            String line;
            String[] items;

            while ((line = reader.readLine()) != null) {
                if (line.indexOf(JAVASCRIPT) != -1) {
                    items = line.split(" ");
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].startsWith("src=")) {
                            destination = items[i].split("=")[1].replace("\"", "");
                            if (destination.length() > 0) {
                                additionalFiles.add(new FileWithReferer(destination, null));
                            }

                            break;
                        }
                    }
                } else {
                    int position = line.indexOf(EDGE_DOWNLOAD);
                    if (position == -1) {
                        position = line.indexOf(LINK_HREF);
                    }

                    if (position != -1) {
                        items = line.split(" ");
                        for (int i = 0; i < items.length; i++) {
                            if (items[i].startsWith("href=")) {
                                destination = items[i].split("=")[1].replace("\"", "");
                                if (destination.length() > 0) {
                                    if ((line.indexOf(EDGE_DOWNLOAD) != -1) || extractFileExt
                                            (destination).equals("css")) {
                                        edgeDownloadFiles.add(destination);
                                    } else {
                                        additionalFiles.add(new FileWithReferer(destination, null));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // scan the css file for other addresses (mostly for fonts)
    private void parseCSS(String baseURL, String destination) {
        BufferedReader reader = null;
        try {
            // This local root shadows the field, which is used only when baseURL has no "//".
            String rootURL = extractRootURL(baseURL);
            File input = new File(destination);
            reader = new BufferedReader(new FileReader(input));
            String line;
            int startPos;
            int endPos;

            String url;
            while ((line = reader.readLine()) != null) {
                startPos = line.indexOf("url(");
                if (startPos != -1) {
                    // Only the first url( per line is read, and it ends at the first ')' after it.
                    endPos = line.indexOf(")", startPos);
                    url = line.substring(startPos + 4, endPos).replace("\"", "");
                    url = url.replace("'", "");

                    startPos = url.indexOf("//");
                    if (startPos != -1) {
                        additionalFiles.add(new FileWithReferer("http://" +
                                url.substring(startPos + 2), null));
                    } else {
                        // A url starting with "/" is joined to the host, any other to the folder
                        // of the CSS file.
                        additionalFiles.add(new FileWithReferer((rootURL == null ? this.rootURL :
                                url.startsWith("/") ? rootURL :
                                baseURL.substring(0, baseURL.lastIndexOf("/") + 1)) +
                                url, baseURL));
                    }
                }
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignore) {
            }
        }
    }


    /**
     * Canonical paths resolve ".." and symlinks.
     */
    private static boolean isInsideDirectory(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The separator is appended so that "/inf2/x" does not count as inside "/inf". The
            // base directory itself is not inside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Cuts at the first "?". Only when there is no "?" is the text cut at the first "#".
     */
    private String removeParameters(String source) {
        String result = source;
        int qPos = source.indexOf("?");
        if (qPos != -1) {
            result = source.substring(0, qPos);
        } else {
            qPos = source.indexOf("#");
            if (qPos != -1) {
                result = source.substring(0, qPos);
            }
        }
        return result;
    }


    private String extractRootURL(String source) {
        int dPos = source.indexOf("//"); // "//" (double slash) position
        int pos = -1;
        if (dPos != -1) {
            // The +3 skips "//" and at least one host character.
            pos = source.indexOf("/", dPos + 3);
            if (pos == -1) {
                return source + "/";
            } else {
                return source.substring(0, pos);
            }
        }
        return null;
    }


    /**
     * path is relative to rootURL; size comes from the file list.
     */
    private class Source {
        String path;
        int size;
    }


    // some resources can request Referrer header to verify the permissions
    private class FileWithReferer {
        String name;
        String referer;

        public FileWithReferer(String name, String referer) {
            this.name = name;
            this.referer = referer;
        }
    }


    public interface OnInfinityDownloadEvents {
        void onFilesCounted(int count);

        void onItemDownloaded(boolean init);

        void onDownloaded();
    }
}
