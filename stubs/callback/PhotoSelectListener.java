// Stand-in for EasyPhotos' result callback (SelectCallback), not served: the picked photos come back here.
package callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public abstract class PhotoSelectListener {
    public abstract void onPhotosSelected(ArrayList<Photo> photos, boolean fromCamera);
}
