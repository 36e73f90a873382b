/*
 * Exercises the gallery activity Gallery152186 and its detail screen Gallery152186_Content under
 * Robolectric, driving them through views, menu items and intents. openGallery builds and shows
 * the grid before each test. contextMenu rebuilds a long-press menu for a laid-out item, and its
 * items go back through onContextItemSelected. Outgoing intents are read from Robolectric's
 * started-activity queue, and chosen unwraps a chooser. WallpaperService shadows
 * WallpaperManager.setStream and keeps what it is given; MediaRows, registered under the
 * MediaStore authority, answers image lookups and inserts; photo bytes are compared against the
 * app's assets under PHOTOS.
 */
package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
    /**
     * Asset folder of the gallery photos; in these tests positions 1, 2 and 3 show photo_green,
     * photo_yellow and photo_blue.
     */
    private static final String PHOTOS = "Gallery152186/gallery_797952_584538_152186/";

    private Gallery152186 gallery;
    private RecyclerView recycler;

    @Before
    public void openGallery()
    {
        // setupActivity runs create, start and resume and makes the window visible, so the grid is
        // laid out before each test.
        gallery = Robolectric.setupActivity(Gallery152186.class);
        recycler = gallery.findViewById(R.id.recycler);
    }

    @Test
    public void browseShowsOneThumbnailPerIndexEntry() throws Exception
    {
        assertEquals("Rasta Weed Wallpaper", gallery.getSupportActionBar().getTitle());
        // 320x470 display: a third of the shorter side is 106 px, so 4 columns of 80 px.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < 4; i++)
        {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // Each thumbnail is sized to one 80 px column.
            assertEquals(80, thumbnail.getLayoutParams().width);
            // Polls because the drawable arrives only after background work posts to the main
            // looper: up to 100 rounds of 20 ms, about two seconds, idling the looper each time.
            for (int wait = 0; thumbnail.getDrawable() == null && wait < 100; wait++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void tapOpensDetailAndUpReturns()
    {
        // A tap on position 2 must start the detail screen and pass that position in
        // index_position.
        recycler.getChildAt(2).performClick();
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery152186_Content.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("index_position", -1));

        // The detail activity is built from the same intent that the tap produced.
        Gallery152186_Content content = Robolectric.buildActivity(Gallery152186_Content.class, detail).setup().get();
        AspectRatioImageView photo = content.findViewById(R.id.photo);
        // photo_yellow.jpg is 640x400; fitted into the 320 px wide screen it keeps its ratio.
        assertEquals(640, photo.getDrawable().getIntrinsicWidth());
        assertEquals(320, photo.getMeasuredWidth());
        assertEquals(200, photo.getMeasuredHeight());

        // RoboMenuItem with android.R.id.home acts as the action bar's up button.
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Gallery152186.class.getName(), up.getComponent().getClassName());
        // Up both starts the grid activity and finishes the detail one.
        assertTrue(content.isFinishing());
    }

    @Test
    public void longPressOffersWallpaperAndShare()
    {
        ContextMenuBuilder menu = contextMenu(2);
        assertEquals("Photo", menu.getHeaderTitle());
        // Exactly two items in this order; the other tests reach them by index 0 and 1.
        assertEquals(2, menu.size());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle());
        assertEquals("Share", menu.getItem(1).getTitle());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermission()
    {
        // The permission is not granted in this test, so choosing the item asks for it instead of
        // copying.
        MenuItem setAsWallpaper = contextMenu(0).getItem(0);
        assertTrue(gallery.onContextItemSelected(setAsWallpaper));
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // Request code 2 is asserted again after the rationale dialog, so both paths must use it.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

        // Where Android asks for a rationale, a dialog explains first; only its positive button
        // requests the permission.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(gallery.onContextItemSelected(setAsWallpaper));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame: the negative button leaves the last request as it was, so no new request was
        // made.
        assertSame(request, shadowOf(gallery).getLastRequestedPermission());
        assertTrue(gallery.onContextItemSelected(setAsWallpaper));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object shows that the positive button asked again.
        assertNotSame(request, shadowOf(gallery).getLastRequestedPermission());
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void setAsWallpaperCopiesPhotoAndOffersSetAs() throws Exception
    {
        // Granting first lets the item go straight to copying.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "rasta weed wallpaper");
        MediaRows media = new MediaRows();
        // Registered under the MediaStore authority so the app's lookups and inserts reach
        // MediaRows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);

        gallery.onContextItemSelected(contextMenu(2).getItem(0));
        // The first copy is named wallpaper.jpg and must hold the exact bytes of position 2's
        // asset.
        File copy = new File(folder, "wallpaper.jpg");
        assertArrayEquals(asset(PHOTOS + "photo_yellow.jpg"), read(new FileInputStream(copy)));
        Intent attach = chosen(Intent.ACTION_ATTACH_DATA);
        assertEquals("image/*", attach.getType());
        // Id 1 comes from MediaRows.insert, since the table was empty.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        // One row: the first copy was inserted once.
        assertEquals(1, media.rows.getCount());

        // The next copy gets a new name, and a MediaStore row that already names it is reused.
        media.rows.addRow(new Object[] { 7, new File(folder, "wallpaper1.jpg").getAbsolutePath() });
        // Row 7 already names wallpaper1.jpg, so the second copy must be found by the query and
        // reuse id 7 instead of being inserted.
        gallery.onContextItemSelected(contextMenu(0).getItem(0));
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7),
            chosen(Intent.ACTION_ATTACH_DATA).getData());
        // Still two rows, the pre-added one and the first insert, so no third insert happened.
        assertEquals(2, media.rows.getCount());
    }

    @Test
    @Config(shadows = GalleryTest.WallpaperService.class)
    public void setAsWallpaperFallsBackToWallpaperManager() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows());
        // With checking on, Robolectric's startActivity throws ActivityNotFoundException for an
        // intent that no activity resolves, which sends the app down its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes "Set as"
        gallery.onContextItemSelected(contextMenu(1).getItem(0));
        // Position 1's photo must reach WallpaperManager.setStream, where the WallpaperService
        // shadow keeps it.
        assertArrayEquals(asset(PHOTOS + "photo_green.jpg"), WallpaperService.wallpaper);
        // No toast yet: success is reported only once the change is broadcast.
        assertNull(ShadowToast.getLatestToast());

        // Sent as the system would after a wallpaper write; idling delivers it to the activity's
        // receiver.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());

        // A change made elsewhere shows nothing; a failed write says so.
        ShadowToast.reset();
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A second change with no write pending shows nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        WallpaperService.wallpaper = null; // refuses the next write
        gallery.onContextItemSelected(contextMenu(1).getItem(0));
        // The IOException from setStream turns into a failure toast at once.
        assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one toast: after the failed write, the change broadcast adds no success message.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void setAsWallpaperStartsSystemPickerWhenSetAsCannotStart()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes "Set as"
        // A picker activity with a SET_WALLPAPER filter is the only activity that can take the
        // fallback.
        ComponentName picker = new ComponentName("com.android.wallpaperpicker", "Picker");
        shadowOf(gallery.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter setWallpaper = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        // CATEGORY_DEFAULT is needed for an implicit startActivity to resolve to this filter.
        setWallpaper.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(gallery.getPackageManager()).addIntentFilterForActivity(picker, setWallpaper);
        gallery.onContextItemSelected(contextMenu(1).getItem(0));
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        // The system picker must be started in a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shareSendsPhotoThroughFileAssetProvider() throws Exception
    {
        // Position 3's Share item; onContextItemSelected must report it handled.
        assertTrue(gallery.onContextItemSelected(contextMenu(3).getItem(1)));
        Intent send = chosen(Intent.ACTION_SEND);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider authority followed by the asset path.
        assertEquals("content://com.ralbevel.wallpaper.reggae.provider.FileAssetProvider/" + PHOTOS + "photo_blue.jpg",
            stream.toString());
        // Type and bytes are read back through the content resolver, so the provider itself must
        // serve the asset.
        assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));
        assertArrayEquals(asset(PHOTOS + "photo_blue.jpg"), read(gallery.getContentResolver().openInputStream(stream)));
    }

    private ContextMenuBuilder contextMenu(int position)
    {
        // ContextMenuBuilder is the menu that a long press fills; createContextMenu runs the
        // onCreateContextMenu registered for the item view.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        View item = recycler.getChildAt(position);
        // Only laid-out children exist, so the position must be among the items on screen.
        assertNotNull(item);
        item.createContextMenu(menu);
        return menu;
    }

    private Intent chosen(String action)
    {
        // Each call takes one activity off Robolectric's started queue.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private byte[] asset(String path) throws IOException
    {
        // Opens the asset and reads it whole; read closes the stream.
        return read(gallery.getAssets().open(path));
    }

    private static byte[] read(InputStream in) throws IOException
    {
        // try-with-resources closes the given stream even when a read fails.
        try (InputStream stream = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * The system's wallpaper service: it keeps the written image, and refuses a write while none
     * is kept. (Robolectric 4.18.1's own shadow of WallpaperManager fails to load on SDK 35.)
     */
    @Implements(WallpaperManager.class)
    public static final class WallpaperService
    {
        /**
         * Starts as an empty array, so writes are accepted until a test sets it to null; being
         * static, it is shared by every shadow instance.
         */
        static byte[] wallpaper = new byte[0];

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException
        {
            if (wallpaper == null)
                throw new IOException("wallpaper service refused");
            // Reads the whole stream and keeps it as the current wallpaper.
            wallpaper = read(data);
            return 1;
        }
    }

    /**
     * The images table of the media store, as an app that targets SDK 28 sees it: it takes the
     * _data column on insert (Robolectric's own media provider refuses it).
     */
    private static final class MediaRows extends ContentProvider
    {
        /**
         * Columns _id and _data: each row holds an id and the absolute path of an image file.
         */
        final MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Ignores uri, projection, selection text and sort order; it matches rows whose _data
            // equals the first selection argument, so at least one argument is needed.
            MatrixCursor found = new MatrixCursor(rows.getColumnNames());
            // Walks the shared cursor from its first row, so rows that a test added directly are
            // found as well.
            for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
                if (rows.getString(1).equals(selectionArgs[0]))
                    found.addRow(new Object[] { rows.getInt(0), rows.getString(1) });
            return found;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // The new id is the row count plus one, so 1 in an empty table; after the add the
            // count equals that id, which ends the returned URI. With rows 7 and 1 present, the
            // next id is 3.
            rows.addRow(new Object[] { rows.getCount() + 1, values.getAsString(MediaStore.Images.Media.DATA) });
            return ContentUris.withAppendedId(uri, rows.getCount());
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Nothing is deleted or updated here; both delete and update report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
