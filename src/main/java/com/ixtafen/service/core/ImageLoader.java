/*
 * Loads images into ImageView objects off the main thread, downloading http URLs to a file first
 * and decoding local paths directly. Decoded bitmaps sit in one static LruCache keyed by file path
 * and sized in bytes. display tags the view with its URL, a background task resolves the file, and
 * showBitmap posts the bitmap to the main thread only if the tag still matches. clear disables
 * loading until getInstance is called again.
 */
package com.ixtafen.service.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

import util.TaskExecutor;

/**
 * 图片加载
 */
public class ImageLoader {

    private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
    /**
     * One ninth of the heap limit in bytes: a 256 MiB limit gives 29,826,161 bytes, against which
     * sizeOf counts each bitmap's byte count.
     */
    private static final int cacheSize = maxMemory / 9;

    private static final ImageLoader instance = new ImageLoader();
    private static LruCache<String, Bitmap> cache;
    private static final FileDownloader downloader = new FileDownloader();

    private static boolean disabled = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(){
        if(cache == null){
            cache = new LruCache<String, Bitmap>(cacheSize){
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                @Override
                protected void entryRemoved(boolean evicted, String key,
                                            Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                }

                // 计算每个Bitmap所占据内存
                protected int sizeOfBitmap(String key, Bitmap value) {
                    if(value == null || value.isRecycled())
                        return 0;
                    return value.getByteCount();
                }
            };
        }
    }

    private Bitmap loadBitmap(String filePath){
        String key = filePath;
        Bitmap cacheBmp = cache.get(key);

        // A recycled cached bitmap is decoded again; if decoding fails, the recycled entry is
        // returned and showBitmap rejects it.
        if(cacheBmp == null || cacheBmp.isRecycled()){
            Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(filePath).getPath());
            if(bitmap != null && !bitmap.isRecycled()){
                cache.put(key, bitmap);
                cacheBmp = bitmap;
            }
        }
        return cacheBmp;
    }

    public static ImageLoader getInstance() {
        disabled = false;
        return instance;
    }

    private void loadImage(String url, ImageView view){
        if(disabled)
            return;
        // Any URL starting with http, https included, is fetched; other strings are treated as
        // local paths or URIs.
        if(url.startsWith("http")){
            File file = FileDownloader.getFile(url);
            if(!file.exists()) {
                downloader.setCanDownloadSyncLikeFile(true);
                downloader.download(url, new DownloadCallback(this, view));
            }else {
                showBitmap(view, file.getAbsolutePath(), url);
            }
        } else {
            showBitmap(view, url, url);
        }
    }

    private static void setBitmap(Bitmap bitmap, ImageView view){
        if(disabled)
            return;
        if(!bitmap.isRecycled())
            view.setImageBitmap(bitmap);
    }

    final void showBitmap(ImageView view, String filePath, String url) {
        final Bitmap bitmap = loadBitmap(filePath);

        if(bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // The view may have been reused for another url meanwhile
        if (!url.equals(view.getTag())) {
            return;
        }

        // Clearing the tag makes any later showBitmap for this view return early until display
        // tags it again.
        view.setTag(null);

        // setBitmap rechecks disabled and recycling on the main thread, where the view is updated.
        mainHandler.post(() -> setBitmap(bitmap, view));
    }

    public void display(final ImageView view, final String url){
        if(disabled)
            return;

        // Tagged before the task starts so showBitmap can tell whether the view was reused for
        // another URL.
        view.setTag(url);

        TaskExecutor.execute(() -> loadImage(url, view));
    }

    public void clear(){
        disabled = true;
        if(cache.size() > 0)
            cache.evictAll(); // 清空缓存
    }
}
