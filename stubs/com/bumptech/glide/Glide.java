/*
 * Stand-in for Glide (com.bumptech.glide; its AndroidX dependencies are not served here):
 * with(fragment).load(path).into(imageView) decodes the image file and shows it.
 */
package com.bumptech.glide;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class Glide {
    private String path;

    public static Glide with(Fragment fragment) {
        return new Glide();
    }

    public Glide load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView imageView) {
        if (path != null) {
            // Decodes on the calling thread, whereas Glide loads off the main thread.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
