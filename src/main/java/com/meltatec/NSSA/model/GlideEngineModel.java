package com.meltatec.NSSA.model;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.meltatec.NSSA.utlis.UriPathUtils;

/**
 * Glide 图片引擎（相册选择用），以及 Uri 转文件路径
 */
public class GlideEngineModel implements ImageEngine {
    private static GlideEngineModel instance;

    public static GlideEngineModel getInstance() {
        if (instance == null) {
            instance = new GlideEngineModel();
        }
        return instance;
    }

    @Override
    public void loadPhoto(Context context, Uri uri, ImageView imageView) {
        Glide.with(context).load(uri).into(imageView);
    }

    /**
     * A Uri with no scheme is a plain file path (Uri.parse(path)); file and content Uris go through UriPathUtils.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            return uri.getPath();
        }
        return UriPathUtils.getPath(context, uri);
    }
}
