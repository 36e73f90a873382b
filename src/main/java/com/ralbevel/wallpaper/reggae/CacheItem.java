package com.ralbevel.wallpaper.reggae;

// One entry of an AudioCacheMap: where the downloaded file lives and how far it has got
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // local file path of the download, "" while none is set
    public String path;

    public CacheItemState state;

    // true once the file has been downloaded completely
    public boolean downloaded;

    public int progress;

    CacheItem(final String path, final CacheItemState state, final boolean downloaded, final int progress) {
        this.path = path;
        this.state = state;
        this.downloaded = downloaded;
        this.progress = progress;
    }

    // An item with no path, READY and not downloaded; a new object each time
    public static CacheItem empty() {
        return new CacheItem("", CacheItemState.READY, false, 0);
    }
}
