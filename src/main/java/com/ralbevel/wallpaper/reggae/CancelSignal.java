package com.ralbevel.wallpaper.reggae;

// Asks a running job to stop; the job checks isCancelled as it goes
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
