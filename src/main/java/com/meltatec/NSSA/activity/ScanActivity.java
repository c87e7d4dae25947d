/*
 * Builds a QR code bitmap with an optional centered logo and saves it as a JPEG in a fixed folder
 * on external storage. createQrCode encodes the text with ZXing's QRCodeWriter into a BitMatrix,
 * paints each cell in one of two colors and passes the result to overlayLogo. saveBitmap writes
 * the image under a random UUID name and then broadcasts a media scan. The save button links these
 * steps: it builds an 800x800 code with the launcher foreground as its logo and saves it only if
 * write permission is already granted.
 */
package com.meltatec.NSSA.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltatec.NSSA.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;

public class ScanActivity extends AppCompatActivity {
    //s手机内存卡路径的获取
    public static final String saveDir = Environment.getExternalStorageDirectory().getPath() + "/新联会二维码/";
    /**
     * This class does not override onRequestPermissionsResult, so after the user grants access the
     * save button has to be tapped again before a file is written.
     */
    public String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * 叠加logo在二维码上
     *
     * @param bitmap    二维码位图
     * @param logo      logo位图
     * @param logoRatio logo占二维码位图的边长比例（0.0～1.0）
     */
    public static Bitmap overlayLogo(Bitmap bitmap, Bitmap logo, float logoRatio) {
        // A null code yields null, and a null logo returns the code bitmap itself unchanged.
        if (bitmap == null) {
            return null;
        }
        if (logo == null) {
            return bitmap;
        }

        // A ratio outside 0 to 1 falls back to 0.2.
        if (logoRatio < 0 || logoRatio > 1) {
            logoRatio = 0.2f;
        }

        int qrCodeWidth = bitmap.getWidth();
        int qrCodeHeight = bitmap.getHeight();

        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        Bitmap retBitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retBitmap);

        // 画二维码
        canvas.drawBitmap(bitmap, 0, 0, null);

        // 画logo
        int centerX = qrCodeWidth / 2;
        int centerY = qrCodeHeight / 2;
        // Scales the logo so that it spans logoRatio of each side; for example, a 100 px logo on
        // an 800 px code with ratio 0.5 gets scale 4 and is drawn 400 px wide.
        float scaleX = qrCodeWidth * logoRatio / logoWidth;
        float scaleY = qrCodeHeight * logoRatio / logoHeight;
        // Scaling around the center and then drawing the logo at its unscaled centered origin
        // keeps it centered: in the example above, (350, 350) maps to 400 - 4*50 = 200, so the
        // logo covers 200 to 600.
        canvas.scale(scaleX, scaleY, centerX, centerY);
        canvas.drawBitmap(logo, centerX - logoWidth / 2, centerY - logoHeight / 2, null);

        return retBitmap;
    }

    /**
     * 创建二维码位图
     *
     * @param content       字符串内容
     * @param width         位图宽度(要求>=0)
     * @param height        位图高度(要求>=0)
     * @param character_set 字符集/字符转码格式 (支持格式:{@link com.google.zxing.qrcode.encoder.Encoder#DEFAULT_BYTE_MODE_ENCODING })
     * @param error_level   容错级别 (支持级别:{@link ErrorCorrectionLevel})
     * @param margin        空白边距 (值大点二维码图片就小，值小点二维码图片就大点，自己了解)
     * @param color_black   黑色色块
     * @param color_white   白色色块
     */
    public static Bitmap createQrCode(String content, int width, int height, String character_set, String error_level, String margin, int color_black, int color_white, Bitmap logoBm, float logoRatio) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }

        try {
            /** 1.设置二维码相关配置,生成BitMatrix(位矩阵)对象 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();

            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                // An empty hint is skipped, which leaves ZXing's default in place; ZXing reads "H"
                // as the error correction level name and the margin string as an integer.
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }

            // 容错级别设置
            if (!TextUtils.isEmpty(error_level)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_level);
            }

            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            /** 2.将配置参数传入到编码器生成BitMatrix(位矩阵)对象 */

            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Pixels are stored row by row at y * width + x; for example, (3, 2) in an 800-wide
            // code is index 1603.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        //设置二维码色块
                        pixels[y * width + x] = color_black;
                    } else {
                        //设置背景
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the array is packed with no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return logoBm != null ? overlayLogo(bitmap, logoBm, logoRatio) : bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 随机生产文件名
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static void saveBitmap(Bitmap bitmap, Context context) {
        // A fresh UUID name means each save creates a new file and never overwrites an earlier
        // one.
        String fileName = generateUuid() + ".JPEG";
        //判断手机设备是否有SD卡
        boolean isHasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isHasSDCard) {

            File file = new File(saveDir + fileName);

            try {
                // Creates the missing folder chain before the file, because the stream below
                // cannot create parent directories.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

                Toast.makeText(context, "保存成功,位置:" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Without mounted external storage the method shows the failure toast and skips the
            // media scan broadcast.
            Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        /**保存文件后需要扫描多媒体，不然只有重启设备后才会看到保存的图片*/
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + saveDir + fileName)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        /** 2.创建logo位图*/
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Encodes with UTF-8, error level "H" and margin "1" in black on white, with the
                // logo covering half of each side.
                Bitmap bitmap = createQrCode("https://pm-test.app.example/#/edit?orgId=15655746189851440001&user_id=15655772576482250001&orgName=%E6%A0%87%E5%87%86%E7%89%881&memberId=15655746946621420001&userId=15655772576482250001&memberNo=2&memberName=%E6%B5%8B%E8%AF%952&packageCode=meritpoint_standard&token=YOUR_TOKEN&unitIds=15675573994901410001&unitNames=DemoUnit&returnApp=https://wap-test.app.example&hideHeader=1", 800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, BitmapFactory.decodeResource(ScanActivity.this.getResources(), R.mipmap.ic_launcher_foreground), 0.5f);
                // A null result, for example from an encoding failure, throws here, before any
                // permission check.
                Objects.requireNonNull(bitmap);
                Bitmap copy = Bitmap.createBitmap(bitmap);

                // Saves only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it requests
                // both permissions with code 1, and this bitmap is not saved.
                if (ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanActivity.this, permissions, 1);
                } else {
                    saveBitmap(copy, ScanActivity.this);
                }

            }
        });
    }
}
