/*
 * Shows the bundled gallery photos as a scrolling grid of square thumbnails, opens a detail screen
 * when one is tapped, and offers "set as wallpaper" and "share" from a long-press context menu.
 * The adapter and its holders turn a tap into openPhotoDetail and a long press into a menu item
 * whose id is the photo's position, which onContextItemSelected then handles. Setting a wallpaper
 * may first need the external-storage write permission, so the chosen position is kept in
 * pendingWallpaperIndex until onRequestPermissionsResult resumes. When the wallpaper is set
 * directly, wallpaperSetPending tells the broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, to show a success toast once.
 */
package com.ralbevel.wallpaper.reggae;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery152186 extends AndromoActivity implements OnPhotoSelectedListener
{
    /**
     * -1 means no page id yet; onCreate asks PageIdProvider only in that case.
     */
    int pageId = -1;
    private int lastIndex = -1;
    /**
     * Position of the photo picked for wallpaper, stored before any permission request so the
     * asynchronous permission result can finish the same photo.
     */
    private int pendingWallpaperIndex;
    /**
     * Set to 2 before requesting the permission; onRequestPermissionsResult acts only on that same
     * code.
     */
    int permissionRequestCode;
    /**
     * Raised just before a direct WallpaperManager.setStream call and cleared on IOException. The
     * receiver clears it after its toast, so only a change this activity made directly shows a
     * success message.
     */
    private boolean wallpaperSetPending = false;
    /**
     * A single receiver instance, so the same object registered in onCreate can be unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 or any other value selects a plain
     * vertical list.
     */
    private int layoutType = 1;

    /**
     * Static, so it is computed once per process and can also be read by the static nested view
     * holder.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    ThumbnailAdapter thumbnailAdapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    

    /**
     * Supplies one square thumbnail per entry of the index string array, with each image loaded
     * through the shared AsyncImageLoader.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {
        private AsyncImageLoader imageLoader = null;
        /**
         * Positions in this array are also used by getPhotoPath as indices into the full-size
         * photo array, so both arrays have to list the photos in the same order.
         */
        int photoIndexArrayId = R.array.Gallery152186_photo_index_files;
        String[] photoFiles;
        Resources resources;
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private OnPhotoSelectedListener listener;

        public ThumbnailAdapter(Context context, int thumbSize, OnPhotoSelectedListener onPhotoSelectedListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = AsyncImageLoader.getInstance(context);

            resources = context.getResources();
            // Read once here, so getItemCount stays fixed for this adapter's lifetime.
            photoFiles = resources.getStringArray(photoIndexArrayId);
            thumbnailSize = thumbSize;
            listener = onPhotoSelectedListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent's layout params but not attached (false); RecyclerView
            // attaches the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(v, thumbnailSize, listener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
            if (thumbnailViewHolder != null && thumbnailViewHolder.thumbnail != null) {
                // The asset-relative path is the same folder prefix getPhotoPath uses, joined to
                // the thumbnail file name at this position.
                String thumbFileURI = "Gallery152186/gallery_797952_584538_152186/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(thumbnailViewHolder.thumbnail, thumbFileURI);
                // The tag records the path this view was last bound to; it is set before the load
                // starts because a recycled view can be rebound before an earlier load finishes.
                thumbnailViewHolder.thumbnail.setTag(thumbFileURI);
                BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(thumbFileURI, callback);
                // A non-null return means the drawable was available right away, so it is shown at
                // once and the tag is cleared.
                if (bitmapDrawable != null) {
                    thumbnailViewHolder.thumbnail.setImageDrawable(bitmapDrawable);
                    thumbnailViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Turns a click into openPhotoDetail(position) and builds the context menu. The
         * context-menu listener is installed only when at least one of the two menu actions is
         * enabled, so with both off a long press shows no menu.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoSelectedListener listener;

            public ThumbnailViewHolder(View itemView, int thumbnailSize, OnPhotoSelectedListener onPhotoSelectedListener) {
                super(itemView);
                listener = onPhotoSelectedListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || Gallery152186.shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                // Forces the thumbnail to a thumbnailSize square, so a grid row of columnCount
                // cells spans the display width computed in onCreate.
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    listener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes each menu item's id, and the group id selects the
                // action: 1 for wallpaper and 3 for share, matching the switch in
                // onContextItemSelected.
                int id = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    menu.add(1, id, Menu.NONE, R.string.photo_context_menu_wallpaper);
                if (Gallery152186.shareEnabled)
                    menu.add(3, id, Menu.NONE, R.string.photo_context_menu_share);
            }
        }
    }

    private Uri prepareImageFile(int index, boolean wallpaperImage) {
        String fileUrl = getPhotoPath(index);
        Uri imageFileUri = null;
        if(fileUrl!="")
        {
            Uri tmpUri = Uri.parse(fileUrl);
            if (tmpUri != null) {
                File destPictureFile = null;
                String fileName = tmpUri.getLastPathSegment();
                String fileNamePrefix = "image";
                String fileNameSuffix = fileName.substring(fileName.lastIndexOf("."));

                // Wallpaper copies are named "wallpaper" plus the asset's own extension; for
                // example beach.png becomes wallpaper.png, or wallpaper1.png if that name already
                // exists. Other copies keep the whole file name as the prefix, followed by the
                // extension taken from it.
                if(wallpaperImage) {
                    if ((fileName != null) && !"".equals(fileName)) {
                        fileNamePrefix = "wallpaper";
                        fileNameSuffix = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        fileNamePrefix = "wallpaper";
                        fileNameSuffix = ".jpg";
                    }
                }
                else {
                    if ((fileName != null) && !"".equals(fileName)) {
                        fileNamePrefix = fileName;
                    } else {
                        fileNamePrefix = "image";
                        fileNameSuffix = ".jpg";
                    }
                }

                try {
                    File pictureDirectory = null;

                    // Environment.getExternalStoragePublicDirectory exists only from API 8
                    // (Froyo); older builds put the same folder together by hand under the storage
                    // root.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        pictureDirectory = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), File.separator + "rasta weed wallpaper");
                    else
                        pictureDirectory = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "rasta weed wallpaper");

                    // Creates the folder and any missing parents the first time a copy is made.
                    if (!pictureDirectory.exists())
                        pictureDirectory.mkdirs();

                    String destPath = pictureDirectory.getAbsolutePath();

                    if (destPath != null) {
                        String destPathFileName = uniqueFileUri(destPath, fileNamePrefix, fileNameSuffix);
                        if (destPathFileName != null) {
                            imageFileUri = Uri.parse(destPathFileName);
                            if (imageFileUri != null)
                                destPictureFile = new File(imageFileUri.getPath());
                        }
                    }

                    if (destPictureFile != null) {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which the catch below logs.
                        copyAssetToFile(getResources().getAssets().openFd(fileUrl), destPictureFile);
                        // The scan adds the copy to MediaStore asynchronously, so setAsWallpaper
                        // cannot count on the row existing right after this returns.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri);
                        sendBroadcast(mediaScanIntent);
                    }
                } catch (IOException t) {
                    t.printStackTrace();
                }
            }
        }

        return imageFileUri;
    }

    private static String uniqueFileUri(String dest, String fileName, String fileExtension) {
        String fullFileName = fileName + fileExtension;
        File destFile = new File(dest, fullFileName);

        int collision = 0;
        while (destFile.exists()) {
            collision++;
            fullFileName = fileName + collision + fileExtension;
            destFile = new File(dest, fullFileName);
        }

        return "file://" + dest + File.separator + fullFileName;
    }

    /**
     * Streams the asset into dstFile through an 8 KB buffer, overwriting any existing content.
     * Both streams are closed in finally, and any IOException is logged and rethrown to the
     * caller.
     */
    private static void copyAssetToFile(final AssetFileDescriptor srcFile, final File dstFile) throws IOException {
        InputStream iStream = null;
        OutputStream oStream = null;

        try {
            byte[] buf = new byte[8192];

            iStream = new BufferedInputStream(srcFile.createInputStream());
            oStream = new BufferedOutputStream(new FileOutputStream(dstFile));

            int len;
            while ((len = iStream.read(buf)) != -1) {
                oStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (iStream != null) iStream.close();
                if (oStream != null) oStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * id must be a valid index into the full-size photo array. The method returns the asset path
     * under the gallery folder, or an empty string when the array entry is empty.
     */
    private String getPhotoPath(int id) {
        String[] galleryPhotoFiles = getResources().getStringArray(R.array.Gallery152186_photo_files);
        String fileUrl = "";
        if (galleryPhotoFiles[id] != "")
            fileUrl = "Gallery152186/gallery_797952_584538_152186/" + galleryPhotoFiles[id];
        else
            fileUrl = "";
        return fileUrl;
    }

    /**
     * Uses one of two strategies. Below Gingerbread, when the set-as intent can't be used, the
     * asset is streamed straight into WallpaperManager. Otherwise the photo is copied to public
     * storage, given a MediaStore content URI, and offered through an ATTACH_DATA chooser so that
     * the user's chosen app sets it.
     */
    private void setAsWallpaper(int id) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseSetAsIntent()) {
                final String photoUrl = getPhotoPath(id);
                if (photoUrl != "") {
                    try {
                        // Raised before setStream so that a WALLPAPER_CHANGED broadcast caused by
                        // this call finds the flag set.
                        wallpaperSetPending = true;
                        // try-with-resources closes the asset stream whether or not setStream
                        // succeeds.
                        try (InputStream fileInputStream = getResources().getAssets().open(photoUrl)) {
                            WallpaperManager.getInstance(this).setStream(fileInputStream);
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String photoUrl = getPhotoPath(id);
                    if (photoUrl != "") {
                        // wallpaperEnabled is always true inside this branch, so the copy gets the
                        // "wallpaper" file name.
                        Uri destUri = prepareImageFile(id, wallpaperEnabled);

                        File destPictureFile = new File(destUri.getPath());
                        String destPictureFilePath = destPictureFile.getAbsolutePath();

                        Uri contentUri = null;
                        // Looks for a MediaStore row whose DATA column equals the copy's path, so
                        // that a row created by the earlier scan is reused instead of being added
                        // twice.
                        Cursor wallpaperCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{destPictureFilePath}, null);
                        if (wallpaperCursor != null && wallpaperCursor.moveToFirst()) {
                            int rowId = wallpaperCursor.getInt(wallpaperCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(rowId));
                        } else if (destPictureFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, destPictureFilePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed on both the found and the not-found paths.
                        if (wallpaperCursor != null) {
                            wallpaperCursor.close();
                        }

                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The read and write grants let the app picked in the chooser open the
                            // MediaStore item.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // No activity handles ATTACH_DATA, so the alternative setter is
                                // tried first, then the direct WallpaperManager stream used on old
                                // devices.
                                if (WallpaperSupport.hasAlternativeSetter()) {
                                    WallpaperSupport.setWithAlternative(this);
                                }
                                else {
                                    // fallback to old set wallpaper
                                    try {
                                        if (photoUrl != "") {
                                            wallpaperSetPending = true;
                                            try (InputStream fileInputStream = getResources().getAssets().open(photoUrl)) {
                                                WallpaperManager.getInstance(this).setStream(fileInputStream);
                                            }
                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException e2) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e2) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu item ids are adapter positions and group ids are actions. Group 2 is consumed with no
     * action, and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        // A stale holder can put RecyclerView.NO_POSITION into the menu item id; such items go to
        // the superclass.
        if (id != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        // Both values are stored before any request, because the permission result
                        // arrives later in onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        pendingWallpaperIndex = id;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // True when the user has denied the permission before; the explanation
                            // dialog requests it again only on OK, and Cancel drops the wallpaper
                            // action.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        if (which != DialogInterface.BUTTON_POSITIVE) {
                                            return;
                                        }
                                        ActivityCompat.requestPermissions(Gallery152186.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                                return true;
                            }
                            // Covers the first request as well as a permission the system will no
                            // longer prompt for; in either case the system result decides whether
                            // setAsWallpaper runs.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            return true;
                        }
                        // The permission is already held, so the wallpaper is set right away.
                        setAsWallpaper(pendingWallpaperIndex);
                    }
                    break;
                }
                case 2:
                    break;
                case 3: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String photoUrl = getPhotoPath(id);
                            if (photoUrl != "") {
                                // The stream is a content URI made of the app's provider authority
                                // followed by the asset path, so no copy to storage is needed for
                                // sharing.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ralbevel.wallpaper.reggae.provider.FileAssetProvider/" + photoUrl));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                // An empty path leaves shareIntent null, so no activity is
                                // started.
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void openPhotoDetail(int id) {
        try {
            Class<?> detailActivity = Class.forName("com.ralbevel.wallpaper.reggae.Gallery152186_Content");
            Intent intent = new Intent(this, detailActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", id);
            DetailLauncher.startDetailActivity(Gallery152186.this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity instance.
        registerReceiver(wallpaperChangedReceiver, wallpaperIntentFilter);

        if (pageId == -1)
            pageId = PageIdProvider.getPageId(this);

        setToolbarTitle(R.string.Gallery152186_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Dynamic thumb size based on display size
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Starts from a third of the shorter display side. For example, on a 1000x1800 display
            // that is min(333, 600) = 333.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Rounds the column count up: 1000/333 = 3, and 3 < 3.003, so 4 columns are used. On a
            // 1080x1920 display, 1080/360 = 3 exactly, so it stays at 3.
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < ((double) display.getWidth() / thumbnailSize))
                columnCount = columnCount + 1;

            // Shrinks the cells so that the columns fill the width exactly: 1000/4 = 250 pixels on
            // the first example above.
            thumbnailSize = display.getWidth() / columnCount;

            // Adapter changes never resize the RecyclerView itself, which lets it skip a full
            // layout pass.
            recyclerView.setHasFixedSize(true);

            switch(layoutType){
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            thumbnailAdapter = new ThumbnailAdapter(this, thumbnailSize, this);

            // if using grid layout, add regular spacing
            if(layoutType == 1){
                float spacing = 4.0F;
                RecyclerView.ItemDecoration decoration = new GridSpacingDecoration(this, spacing);
                recyclerView.addItemDecoration(decoration);
            }

            recyclerView.setAdapter(thumbnailAdapter);
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A denial does nothing; pendingWallpaperIndex stays as it was until the next menu selection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsWallpaper(pendingWallpaperIndex);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the recycler and the ad container that onCreate and
        // onDelayedAdLoad look up by id.
        setContentView(R.layout.photo_index_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Gallery152186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label for this screen type in analytics.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper is static, so it is shared by every instance of this activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the success toast only when wallpaperSetPending is set. Changes made through the
     * chooser, or by other apps, arrive with the flag cleared and show nothing.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
