/*
 * Robolectric tests of how AspectRatioImageView measures a 400x200 image. Each fit mode scales the
 * image within the measure specs, and an ancestor named by parentViewId caps the size to a
 * fraction of that ancestor's size.
 */
package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view showing a 400x200 image, built from the given attributes as a layout would. */
    private AspectRatioImageView view(String fit, String... ancestorCap)
    {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // The two optional values are the width and height ratios applied to the ancestor with id
        // recycler.
        if (ancestorCap.length > 0)
            attributes.addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, ancestorCap[0])
                .addAttribute(R.attr.heightRatio, ancestorCap[1]);
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height)
    {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void eachFitModeKeepsTheImageRatio()
    {
        AspectRatioImageView both = view("width|height");
        // Both sides are AT_MOST 300, so the 2:1 image fills the width and gives 300x150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width");
        width.setPadding(0, 5, 0, 5);
        width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        // A width fixed at 300 gives an image height of 150, plus 5 and 5 of padding, making 160.
        assertEquals(160, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // A height fixed at 100 gives a width of 100*2 = 200 by the image ratio.
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheSize()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // A 1000x800 ancestor with ratios 0.5 and 1.0 caps the view at 500 wide and 800 high.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        // The ancestor is the view's grandparent, so the lookup must go past the direct parent.
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        AspectRatioImageView capped = view("width|height", "0.5", "1.0");
        inner.addView(capped);
        measure(capped, 900, 900);
        // The 900 box is cut to 500 wide, and the 2:1 ratio then gives 250 high.
        assertEquals(500, capped.getMeasuredWidth());
        assertEquals(250, capped.getMeasuredHeight());

        // Without the ancestor in its parents the view fills the box.
        AspectRatioImageView alone = view("width|height", "0.5", "1.0");
        new FrameLayout(activity).addView(alone);
        measure(alone, 900, 900);
        assertEquals(900, alone.getMeasuredWidth());
    }
}
