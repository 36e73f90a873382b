package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Cache items keyed by their download URI. Changed on the main thread, saved and read by the
// AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater worker threads.
public class AudioCacheMap {

    // Told the result of deleting an entry's old file
    public interface CacheDeleteListener {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    ItemCallbacks.ItemStatusListener statusListener;
    CacheDeleteListener deleteListener;

    public AudioCacheMap(final CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // entry: the item for uri, made READY when missing
    private CacheItem entry(final String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }

        return item;
    }

    // changed: tells the status listener the item's state after a change
    private void changed(final String uri, final CacheItem item) {
        if (statusListener != null) {
            statusListener.onItemStatusChanged(uri, item.state);
        }
    }

    public void setState(final String uri, final CacheItem.CacheItemState state) {
        CacheItem item = entry(uri);
        item.state = state;
        changed(uri, item);
    }

    public void setProgress(final String uri, final int progress) {
        CacheItem item = entry(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public void setDownloaded(final String uri, final boolean downloaded) {
        CacheItem item = entry(uri);
        item.downloaded = downloaded;
        changed(uri, item);
    }

    // setPath: when the path changes, the file at the old path is deleted and deleteListener told the result
    public void setPath(final String uri, final String path) {
        CacheItem item = entry(uri);
        String oldPath = item.path;
        item.path = path;

        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);

            if (oldFile.exists()) {
                boolean success = oldFile.delete();

                if (deleteListener != null) {
                    deleteListener.onFileDeleted(uri, oldPath, success);
                }
            }
        }
    }

    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    // getItem: the item for uri, or an empty item when the map has none
    public CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);

        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(final String uri) {
        return items.containsKey(uri);
    }

    // isCached: the entry's file has been downloaded
    public boolean isCached(final String uri) {
        return getItem(uri).downloaded;
    }

    // mergeFrom: copies the other map's entries that this map lacks or has not downloaded
    public void mergeFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> otherEntry : other.items.entrySet()) {
            CacheItem mine = items.get(otherEntry.getKey());

            if (mine == null || !mine.downloaded) {
                CacheItem item = otherEntry.getValue();
                items.put(otherEntry.getKey(), new CacheItem(item.path, item.state, item.downloaded, item.progress));
            }
        }
    }

    // getDirectory: the app's folder in the shared Music directory
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "rasta weed wallpaper").getAbsolutePath();
    }

    // createPath: a path in getDirectory named from the URI's last segment. A counter goes before the
    // extension until neither a file nor an entry of the map (a download queued or running, whose
    // file may not exist yet) has the name: song.mp3, then song1.mp3, song2.mp3 and so on.
    public String createPath(final String uri) {
        String fullFileName = URLUtil.guessFileName(uri, null, null);
        int dot = fullFileName.lastIndexOf('.');
        String fileName = dot > 0 ? fullFileName.substring(0, dot) : fullFileName;
        String fileExtension = dot > 0 ? fullFileName.substring(dot) : "";
        File destFile = new File(getDirectory(), fullFileName);

        int collision = 0;
        while (destFile.exists() || isHeld(destFile.getAbsolutePath())) {
            collision++;
            destFile = new File(getDirectory(), fileName + collision + fileExtension);
        }

        return destFile.getAbsolutePath();
    }

    // isHeld: an entry of the map holds path
    private boolean isHeld(final String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }

        return false;
    }

    // save: writes the map to the app's private file fileName. The data is made in memory first, and
    // a save cancelled by then returns without touching the file.
    public void save(final Context context, final String fileName, final CancelSignal cancelSignal) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);

        data.writeInt(snapshot.size());

        for (Map.Entry<String, CacheItem> itemEntry : snapshot.entrySet()) {
            CacheItem item = itemEntry.getValue();
            data.writeUTF(itemEntry.getKey());
            data.writeUTF(item.path);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
        }

        if (cancelSignal.isCancelled()) {
            return;
        }

        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bytes.writeTo(out);
        }
    }

    // read: the map saved as fileName, or null when cancelled. A missing file throws FileNotFoundException.
    public static AudioCacheMap read(final Context context, final String fileName, final CancelSignal cancelSignal) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);

        try (DataInputStream data = new DataInputStream(context.openFileInput(fileName))) {
            int count = data.readInt();

            for (int i = 0; i < count; i++) {
                if (cancelSignal.isCancelled()) {
                    return null;
                }

                String uri = data.readUTF();
                String path = data.readUTF();
                CacheItem.CacheItemState state = CacheItem.CacheItemState.valueOf(data.readUTF());
                boolean downloaded = data.readBoolean();
                cacheMap.items.put(uri, new CacheItem(path, state, downloaded, data.readInt()));
            }
        }

        return cacheMap;
    }
}
