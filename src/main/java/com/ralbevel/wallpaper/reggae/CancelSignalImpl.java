package com.ralbevel.wallpaper.reggae;

// A CancelSignal that may be cancelled from one thread and checked from another
public class CancelSignalImpl implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
