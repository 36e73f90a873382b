package com.ralbevel.wallpaper.reggae;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, and the action bar shows
 * Up when a parent screen named by getParentClassNamesArray() is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = ParentHelper.findParent(getParentClassNamesArray());
            if (parent != null)
            {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Called when an ad that was held back may be loaded now.
     */
    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentHelper
    {
        /**
         * True when the activity names a parent screen whose class loads. The style name is not
         * used to decide.
         */
        public boolean isReachable(Context context, String style)
        {
            return context instanceof AndromoActivity
                && findParent(((AndromoActivity) context).getParentClassNamesArray()) != null;
        }

        static Class<?> findParent(String[] classNames)
        {
            if (classNames != null)
            {
                for (String className : classNames)
                {
                    try
                    {
                        return Class.forName(className);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // try the next one
                    }
                }
            }
            return null;
        }
    }
}
