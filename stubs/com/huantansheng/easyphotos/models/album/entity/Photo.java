// Stand-in for EasyPhotos' com.huantansheng.easyphotos.models.album.entity.Photo, not served: one picked image, with the
// file path the app compresses and uploads and the Uri it crops.
package com.huantansheng.easyphotos.models.album.entity;

import android.net.Uri;

public class Photo {
    public String path;
    public Uri uri;

    public Photo(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }
}
