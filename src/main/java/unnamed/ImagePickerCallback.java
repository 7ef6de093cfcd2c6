package unnamed;

import java.io.File;
import java.util.List;

/**
 * What ImagePicker.handleResult reports. Each report carries the source and the type that the
 * open call was given.
 */
public interface ImagePickerCallback {
    void onError(Exception e, ImagePicker.ImageSource imageSource, int type);

    void onImagesPicked(List<File> imageFiles, ImagePicker.ImageSource imageSource, int type);

    void onCanceled(ImagePicker.ImageSource imageSource, int type);
}
