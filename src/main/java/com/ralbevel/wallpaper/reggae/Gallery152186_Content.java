/*
 * Shows one gallery photo full size. onCreate reads the index extra, looks up that entry of the
 * photo file array and decodes it from the gallery's asset folder into the photo view. The
 * overrides tie the screen to its layout, toolbar title, analytics labels and parent
 * Gallery152186.
 */
package com.ralbevel.wallpaper.reggae;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Detail screen of the gallery: shows the photo at the "index_position" extra, sized by its
 * aspect ratio.
 */
public class Gallery152186_Content extends AndromoActivity
{
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery152186_activity_title);

        // A missing extra gives 0, the first photo.
        int index = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery152186_photo_files);
        AspectRatioImageView photo = findViewById(R.id.photo);
        // An index outside the array leaves the view empty instead of throwing.
        if (index >= 0 && index < photoFiles.length)
        {
            try (InputStream stream = getAssets().open(
                "Gallery152186/gallery_797952_584538_152186/" + photoFiles[index]))
            {
                // try-with-resources closes the stream once the bitmap is decoded; a failed open
                // or read is printed and the view stays empty.
                photo.setImageDrawable(new BitmapDrawable(getResources(), stream));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_detail);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery152186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Detail";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[] { Gallery152186.class.getName() };
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
