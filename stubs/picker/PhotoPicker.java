// Stand-in for EasyPhotos (com.huantansheng.easyphotos.EasyPhotos builder), not served. create(activity) takes a photo
// with the camera app (ACTION_IMAGE_CAPTURE into a file shared through the FileProvider authority given);
// create(activity, showCamera, engine) picks images from the gallery (ACTION_GET_CONTENT, several when setCount > 1).
// A headless fragment receives the answer; each image is copied into the app's cache so it has a file path, and the list
// goes to PhotoSelectListener.onPhotosSelected.
package picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import callback.PhotoSelectListener;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoPicker {
    private static final String TAG = "picker.PhotoPicker";

    private final FragmentActivity activity;
    private final boolean camera;
    private String authority;
    private int count = 1;

    private PhotoPicker(FragmentActivity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    /** Takes one photo with the camera. */
    public static PhotoPicker create(FragmentActivity activity) {
        return new PhotoPicker(activity, true);
    }

    /** Picks images from the gallery; the album has no camera cell here, and the engine is the app's image loader. */
    public static PhotoPicker create(FragmentActivity activity, boolean isShowCamera, ImageEngine engine) {
        // isShowCamera and engine are ignored here, whereas EasyPhotos draws its own album with a
        // camera cell and loads the thumbnails through the engine; here the system's content
        // picker shows the images.
        return new PhotoPicker(activity, false);
    }

    public PhotoPicker setAuthority(String authority) {
        this.authority = authority;
        return this;
    }

    public PhotoPicker setCount(int count) {
        this.count = count;
        return this;
    }

    /** The album's puzzle menu: none in this stand-in. */
    public PhotoPicker setPuzzleMenu(boolean show) {
        return this;
    }

    /** The album's "original image" switch: images are always returned as they are here. */
    public PhotoPicker setOriginalMenu(boolean checked, boolean usable, String unusableHint) {
        return this;
    }

    public void start(PhotoSelectListener listener) {
        PickFragment fragment = new PickFragment();
        fragment.picker = this;
        fragment.listener = listener;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.launch();
    }

    /** Receives the camera/gallery answer for the picker. */
    public static class PickFragment extends Fragment {
        private static final int REQUEST = 0x5e1;
        PhotoPicker picker;
        PhotoSelectListener listener;
        private File cameraFile;

        void launch() {
            Intent intent;
            if (picker.camera) {
                File dir = new File(requireContext().getCacheDir(), "photos");
                dir.mkdirs();
                cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                Uri output = FileProvider.getUriForFile(requireContext(), picker.authority, cameraFile);
                intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, picker.count > 1);
            }
            startActivityForResult(intent, REQUEST);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST) {
                return;
            }
            ArrayList<Photo> photos = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK) {
                if (picker.camera) {
                    if (cameraFile.length() > 0) {
                        photos.add(new Photo(cameraFile.getAbsolutePath(), Uri.fromFile(cameraFile)));
                    }
                } else if (data != null) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            uris.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    for (Uri uri : uris) {
                        // Picks beyond setCount are dropped here without notice, whereas
                        // EasyPhotos' album stops the user from selecting more than the count.
                        if (photos.size() >= picker.count) break;
                        Photo photo = copyToCache(uri);
                        if (photo != null) photos.add(photo);
                    }
                }
            }
            PhotoSelectListener callback = listener;
            boolean fromCamera = picker.camera;
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!photos.isEmpty()) {
                callback.onPhotosSelected(photos, fromCamera);
            }
        }

        private Photo copyToCache(Uri uri) {
            File dir = new File(requireContext().getCacheDir(), "photos");
            dir.mkdirs();
            String name = uri.getLastPathSegment() == null ? "image" : uri.getLastPathSegment().replaceAll("[^A-Za-z0-9._-]", "_");
            // The path handed back is that of a copy in the cache's photos folder, not of the
            // picked image itself as in EasyPhotos; a pick that cannot be read or copied is left
            // out of the list.
            File file = new File(dir, System.currentTimeMillis() + "_" + name + (name.contains(".") ? "" : ".jpg"));
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new Photo(file.getAbsolutePath(), uri);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }
}
