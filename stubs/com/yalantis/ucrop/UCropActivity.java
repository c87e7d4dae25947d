// Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), not served. A small real crop: the image from
// EXTRA_INPUT_URI is shown in a GestureCropImageView inside a RelativeLayout with the id "ucrop_photobox" under a Toolbar
// with the id "toolbar" (the ids uCrop's layout has, looked up by name in the app's resources); the toolbar's done item
// cuts the centred box of the chosen ratio and writes it as JPEG to EXTRA_OUTPUT_URI, then returns RESULT_OK.
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.yalantis.ucrop.view.GestureCropImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library's screen, this stub has no bottom controls or aspect-ratio tabs, and it never
 * reads EXTRA_HIDE_BOTTOM_CONTROLS.
 */
public class UCropActivity extends AppCompatActivity {
    private GestureCropImageView mGestureCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        RelativeLayout photoBox = new RelativeLayout(this);
        photoBox.setId(idOf("ucrop_photobox"));
        photoBox.setBackgroundColor(Color.BLACK);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(idOf("toolbar"));
        toolbar.setBackgroundColor(intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, Color.DKGRAY));
        toolbar.setTitleTextColor(intent.getIntExtra(UCrop.Options.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, Color.WHITE));
        toolbar.setTitle(intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR));
        // This done item is a plain text item added in code, rather than the library's menu
        // resource with its icon.
        MenuItem done = toolbar.getMenu().add("OK");
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setOnMenuItemClickListener(item -> {
            cropAndSaveImage();
            return true;
        });
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        photoBox.addView(toolbar, barParams);

        mGestureCropImageView = new GestureCropImageView(this);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        photoBox.addView(mGestureCropImageView, imageParams);
        setContentView(photoBox);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, Color.BLACK));
        }

        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException("not an image: " + input);
            }
            mGestureCropImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            setResultError(e);
            finish();
        }
    }

    private int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    protected void cropAndSaveImage() {
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            // The crop runs at once on the main thread. The library's activity crops and writes in
            // a background task and reports through a callback.
            Bitmap cropped = mGestureCropImageView.crop();
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The result carries only the output Uri. The library also puts the crop's aspect
            // ratio, image width and height, and offsets into this intent.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResultError(e);
        }
        finish();
    }

    protected void setResultError(Throwable throwable) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }
}
