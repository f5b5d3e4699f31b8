package com.quavaren.player.advanced;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds whole files in memory, keyed by path: at most MAX_FILE_CACHE entries and
 * MAX_FILE_CACHE_SIZE bytes in total. fileCacheIndex and fileCacheSize run in insertion order and
 * must stay aligned by position with each other and with fileCache.
 */
public class MemoryCache {
    /* In memory file cache */
    public static final int MAX_FILE_CACHE = 30;
    private static final int MAX_FILE_CACHE_SIZE = 2 * 1024 * 1024; // 2Mb
    private static final int INIT_FILE_CACHE = 20;
    private static final int LIMITED = 0;
    private static final int FIFO = 1;
    private static final int LIFO = 2;

    private LinkedHashMap<String, ByteArrayInputStream> fileCache = new LinkedHashMap<>(INIT_FILE_CACHE);
    private List<String> fileCacheIndex = new ArrayList<>(INIT_FILE_CACHE);
    private List<Integer> fileCacheSize = new ArrayList<>(INIT_FILE_CACHE);

    public MemoryCache() {
    }

    // Get byte size of file cache
    public int getFileCacheSize() {
        int size = 0;

        // Sums the stored lengths rather than the map contents. This relies on fileCacheSize being
        // kept in step with each add and eviction.
        for (int i = 0; i < fileCacheSize.size(); i++) {
            size += fileCacheSize.get(i);
        }

        return size;
    }

    // Get number of items in the file cache
    public int getFileCacheCount() {
        return fileCache.size();
    }

    // Get maximum number of items allowed in the file cache
    public int getFileCacheMax() {
        return MAX_FILE_CACHE;
    }

    // Clear all items in the file cache
    public void clearFileCache() {
        fileCache.clear();
        fileCacheIndex.clear();
        fileCacheSize.clear();
    }

    // Add item, evicting the oldest item when the cache is full
    public boolean addToFileCacheFIFO(String path) {
        return addToFileCache(path, FIFO);
    }

    // Add item, evicting the newest item when the cache is full
    public boolean addToFileCacheLIFO(String path) {
        return addToFileCache(path, LIFO);
    }

    // Add item to the queue if not exceeding the limit
    public boolean addToFileCache(String path) {
        return addToFileCache(path, LIMITED);
    }

    // Add item to the file cache
    private boolean addToFileCache(String path, int mode) {
        // Check queue overflow
        switch(mode) {
            case LIMITED:
                if (fileCache.size() >= MAX_FILE_CACHE) {
                    return false;
                }
                break;

            case FIFO:
                // Evicts position 0, the oldest insertion. Eviction happens before the file is
                // read, so an add that then fails still leaves one fewer entry.
                if (fileCache.size() == MAX_FILE_CACHE) {
                    String pathE = fileCacheIndex.get(0);
                    fileCache.remove(pathE);
                    fileCacheIndex.remove(0);
                    fileCacheSize.remove(0);
                }
                break;

            case LIFO:
                if (fileCache.size() == MAX_FILE_CACHE) {
                    // Evicts the last position, the newest insertion. This happens before the file
                    // check, as in FIFO.
                    String pathE = fileCacheIndex.get(MAX_FILE_CACHE - 1);
                    fileCache.remove(pathE);
                    fileCacheIndex.remove(MAX_FILE_CACHE - 1);
                    fileCacheSize.remove(MAX_FILE_CACHE - 1);
                }
                break;

            default:
                if (fileCache.size() == MAX_FILE_CACHE) {
                    return false;
                }
                break;
        }

        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        // The file length is cast to int, and the whole file is read into one array.
        byte[] b = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(b, 0, b.length);
            buf.close();
        }
        catch (IOException e) {
            return false;
        }

        // Check size
        if (getFileCacheSize() + b.length > MAX_FILE_CACHE_SIZE) {
            return false;
        }

        // A path added again replaces its entry, so it keeps one position in the lists.
        int old = fileCacheIndex.indexOf(path);
        if (old != -1) {
            fileCacheIndex.remove(old);
            fileCacheSize.remove(old);
        }

        // Each entry is one shared stream object, and every reader gets that same instance back.
        fileCache.put(path, new ByteArrayInputStream(b));
        fileCacheIndex.add(path);
        fileCacheSize.add(b.length);

        return true;
    }

    // Check if the item is cached
    public boolean checkFileCache(String path) {
        return fileCache.containsKey(path);
    }

    // Get a file from the file cache
    public InputStream getFromFileCache(String path) {
        // The path must be checked with checkFileCache first, because an uncached path has no
        // entry to reset. The reset rewinds the shared stream to its first byte.
        fileCache.get(path).reset();
        return fileCache.get(path);
    }


}
