// Stand-in for uCrop's com.yalantis.ucrop.view.GestureCropImageView, not served: the crop view UCropActivity holds in
// its private field mGestureCropImageView (MyUCropActivity reads it by reflection).
package com.yalantis.ucrop.view;

import android.content.Context;

public class GestureCropImageView extends CropImageView {
    public GestureCropImageView(Context context) {
        super(context);
    }
}
