package com.ralbevel.wallpaper.reggae;

// Changes an audio cache item by its key (the download URI)
public interface ItemCallbacks {

    void setItemProgress(String fileName, int progress);

    void setItemState(String fileName, CacheItem.CacheItemState state);

    void setItemFlag(String fileName, boolean downloaded);

    // Told about every change of an item, with the item's state after the change
    interface ItemStatusListener {
        void onItemStatusChanged(String fileName, CacheItem.CacheItemState status);
    }
}
