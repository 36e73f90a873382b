/*
 * Called with a photo's id to open that photo's detail view.
 */
package com.ralbevel.wallpaper.reggae;

public interface OnPhotoSelectedListener
{
    void openPhotoDetail(int id);
}
