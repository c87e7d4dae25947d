package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    /**
     * Decodes the file subsampled to about reqWidth x reqHeight, as an RGB_565 bitmap of even width (what
     * android.media.FaceDetector needs). Null when the path is null or not an image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int evenWidth = bitmap.getWidth() & ~1;
        if (evenWidth != bitmap.getWidth() || bitmap.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap even = Bitmap.createBitmap(evenWidth, bitmap.getHeight(), Bitmap.Config.RGB_565);
            new android.graphics.Canvas(even).drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = even;
        }
        return bitmap;
    }
}
