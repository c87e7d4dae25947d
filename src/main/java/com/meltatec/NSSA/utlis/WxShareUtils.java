/*
 * Shares to WeChat through its open SDK as a mini-program card, a web page with an optional
 * thumbnail, or a bare image. Both share methods run on a new background thread and create an
 * IWXAPI for the given app id. When WeChat is not installed they stop with a toast; otherwise they
 * build a SendMessageToWX request and send it. bitmapToBytes turns the mini-program thumbnail into
 * bytes.
 */
package com.meltatec.NSSA.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WxShareUtils {
    /**
     * Compresses to JPEG at quality 100. A null bitmap, or an IOException during compression,
     * gives null.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        byte[] bytes = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // ByteArrayOutputStream keeps its buffer after close, so reading the bytes after
            // closing still works.
            bytes = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    public static void shareMiniProgram(final Context context, final String appId, final String webpageUrl, final String title, final String description, final String imageUrl, final String miniProgramUserName, final String path) {
        // Returns immediately, because the request is built and sent on a new thread, so the
        // caller gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (webpageUrl != null) {
                    try {
                        new URL(imageUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                IWXAPI wxApi = WXAPIFactory.createWXAPI(context, appId);
                if (!wxApi.isWXAppInstalled()) {
                    // ToastUtils posts to the main thread, so calling it from this worker thread
                    // is allowed.
                    ToastUtils.showShortToast("您还没有安装微信");
                    return;
                }
                WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                miniProgramObject.webpageUrl = webpageUrl;
                // miniprogramType and scene are both fixed at 0 here, unlike shareWebpageOrImage,
                // which takes its scene from the caller.
                miniProgramObject.miniprogramType = 0;
                miniProgramObject.userName = miniProgramUserName;
                miniProgramObject.path = path;
                WXMediaMessage mediaMessage = new WXMediaMessage(miniProgramObject);
                mediaMessage.title = title;
                mediaMessage.description = description;
                // The thumbnail comes from BitmapLoader.fetch(imageUrl); when that yields null,
                // bitmapToBytes leaves thumbData null.
                mediaMessage.thumbData = WxShareUtils.bitmapToBytes(BitmapLoader.fetch(imageUrl));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "miniProgram";
                req.message = mediaMessage;
                req.scene = 0;
                wxApi.sendReq(req);
            }
        }).start();
    }

    /**
     * scene 0 is sent as 0 and any other value as 1. A null webpageUrl shares the image alone,
     * while a non-null one shares the page with a thumbnail downloaded from imageUrl.
     */
    public static void shareWebpageOrImage(final Context context, final String appId, final String webpageUrl, final String title, final String description, final String imageUrl, final int scene) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url;
                InputStream inputStream = null;
                // The image URL is only built when there is a page link. A malformed imageUrl
                // leaves url null, and the page is shared without a thumbnail.
                if (webpageUrl != null) {
                    try {
                        url = new URL(imageUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        url = null;
                    }
                } else {
                    url = null;
                }
                try {
                    // Any IOException from the download or from closing the stream lands in the
                    // catch below, where it is printed. If it happens before sendReq, nothing is
                    // sent.
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(context, appId);
                    if (!wxApi.isWXAppInstalled()) {
                        ToastUtils.showShortToast("您还没有安装微信");
                        return;
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    if (webpageUrl == null) {
                        // No page link: share the image itself from a saved local copy
                        String savedImagePath = ImageSaver.Companion.saveBase64ImageAndGetPath(imageUrl, context);
                        WXImageObject imageObject = new WXImageObject();
                        imageObject.imagePath = savedImagePath;
                        WXMediaMessage imageMessage = new WXMediaMessage();
                        imageMessage.mediaObject = imageObject;
                        req.transaction = "image";
                        req.message = imageMessage;
                    } else {
                        Bitmap thumbBitmap = null;
                        if (url != null) {
                            // A plain HttpURLConnection download on this worker thread.
                            // BitmapFactory.decodeStream returns null when the data is not a
                            // decodable image.
                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setDoInput(true);
                            httpURLConnection.connect();
                            inputStream = httpURLConnection.getInputStream();
                            thumbBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        WXWebpageObject webpageObject = new WXWebpageObject();
                        webpageObject.webpageUrl = webpageUrl;
                        WXMediaMessage webpageMessage = new WXMediaMessage(webpageObject);
                        webpageMessage.title = title;
                        webpageMessage.description = description;
                        // setThumbImage is skipped when the download produced no Bitmap, so the
                        // page is still shared.
                        if (thumbBitmap != null) webpageMessage.setThumbImage(thumbBitmap);
                        req.transaction = "webpage";
                        req.message = webpageMessage;
                    }
                    // Any non-zero scene, e.g. 2, is sent as 1.
                    if (scene == 0) {
                        req.scene = 0;
                    } else {
                        req.scene = 1;
                    }
                    wxApi.sendReq(req);
                    // The stream is opened only for a page link with a valid image address.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
