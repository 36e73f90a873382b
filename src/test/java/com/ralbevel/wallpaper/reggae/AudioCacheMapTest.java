/*
 * Tests for AudioCacheMap: saving to an app file and reading it back, a cancelled save that writes
 * nothing, merging another map, and how file paths are chosen in the public Music folder and
 * replaced.
 */
package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedMapReadsBackAndACancelledSaveWritesNothing() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/music/a.mp3");
        map.setDownloaded("a", true);
        map.setProgress("a", 70);
        map.setState("b", CacheItem.CacheItemState.ERROR);
        // A fresh, uncancelled signal lets the whole map be written.
        map.save(context, "map", new CancelSignalImpl());

        AudioCacheMap read = AudioCacheMap.read(context, "map", new CancelSignalImpl());
        CacheItem a = read.getItem("a");
        assertEquals("/music/a.mp3", a.path);
        assertTrue(a.downloaded);
        assertEquals(70, a.progress);
        assertEquals(CacheItem.CacheItemState.ERROR, read.getItem("b").state);
        // A key never set has no entry after the read.
        assertFalse(read.hasEntry("c"));

        CancelSignal cancelled = new CancelSignalImpl();
        cancelled.cancel();
        // The signal is cancelled before saving, so no file is created.
        map.save(context, "cancelled", cancelled);
        assertFalse(context.getFileStreamPath("cancelled").exists());
    }

    @Test
    public void mergeTakesEntriesThatAreMissingOrNotDownloaded() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("kept", "/mine");
        map.setDownloaded("kept", true);
        map.setPath("replaced", "/mine");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("kept", "/other");
        other.setPath("replaced", "/other");
        other.setPath("added", "/other");

        // "kept" is downloaded here and keeps its path, "replaced" is not and takes the other
        // map's, and "added" is missing here and is copied.
        map.mergeFrom(other);
        assertEquals("/mine", map.getPath("kept"));
        assertEquals("/other", map.getPath("replaced"));
        assertEquals("/other", map.getPath("added"));
    }

    @Test
    public void pathsAreUniqueInTheMusicFolderAndReplacedFilesDeleted() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File directory = new File(map.getDirectory());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "rasta weed wallpaper"), directory);
        directory.mkdirs();

        // The query string is dropped and the last path segment gives the name.
        String first = map.createPath("http://host/music/song.mp3?x=1");
        assertEquals(new File(directory, "song.mp3").getPath(), first);
        map.setPath("queued", first); // a queued download holds its name before its file exists
        // The name song.mp3 is held by a queued entry, so a number is added.
        assertEquals(new File(directory, "song1.mp3").getPath(), map.createPath("http://host/y/song.mp3"));
        assertTrue(new File(first).createNewFile());
        // createPath does not reserve the name it returns, so song1.mp3 is offered again.
        String second = map.createPath("http://host/other/song.mp3");
        assertEquals(new File(directory, "song1.mp3").getPath(), second);

        map.setPath("uri", first);
        // Replacing a key's path deletes the file at its old path.
        map.setPath("uri", second);
        assertFalse(new File(first).exists());
    }
}
