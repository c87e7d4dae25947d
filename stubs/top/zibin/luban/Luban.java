// Stand-in for Luban (top.zibin.luban.Luban, top.zibin:Luban 1.1.8), not served: the builder members the app calls.
// It really compresses: files above ignoreBy KB that pass the filter are subsampled (long side kept near 1280 px, as Luban
// does) and written as JPEG at quality 60 into the target dir; onStart runs at once, the work on a background thread, and
// onSuccess/onError on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Luban {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreBy = 100;
        private String targetDir;
        private CompressionPredicate predicate;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            paths.add(path);
            return this;
        }

        public Builder load(File file) {
            paths.add(file.getAbsolutePath());
            return this;
        }

        public Builder ignoreBy(int size) {
            ignoreBy = size;
            return this;
        }

        public Builder setTargetDir(String dir) {
            targetDir = dir;
            return this;
        }

        public Builder filter(CompressionPredicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            for (final String path : paths) {
                if (listener != null) {
                    listener.onStart();
                }
                EXECUTOR.execute(() -> {
                    try {
                        final File result = compress(path);
                        main.post(() -> {
                            if (listener != null) listener.onSuccess(result);
                        });
                    } catch (final Exception e) {
                        main.post(() -> {
                            if (listener != null) listener.onError(e);
                        });
                    }
                });
            }
        }

        private File compress(String path) throws IOException {
            if (path == null) {
                throw new IOException("no image path");
            }
            File source = new File(path);
            if (!source.exists()) {
                throw new IOException("image not found: " + path);
            }
            if (source.length() <= ignoreBy * 1024L || (predicate != null && !predicate.apply(path))) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            // EXIF orientation is neither applied nor copied, unlike Luban, which rotates JPEGs by
            // it, so a rotated camera shot comes out turned.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            File dir = targetDir != null ? new File(targetDir) : new File(context.getCacheDir(), "luban_disk_cache");
            dir.mkdirs();
            File out = new File(dir, System.currentTimeMillis() + "" + (int) (Math.random() * 1000) + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            } finally {
                bitmap.recycle();
            }
            return out;
        }

        // Luban's rule: keep the size up to a 1664 px long side, halve up to 4990, quarter up to 10240, else long side / 1280.
        private static int sampleSize(int width, int height) {
            int longSide = Math.max(width, height);
            if (longSide < 1664) return 1;
            if (longSide < 4990) return 2;
            if (longSide < 10240) return 4;
            return Math.max(1, longSide / 1280);
        }
    }
}
