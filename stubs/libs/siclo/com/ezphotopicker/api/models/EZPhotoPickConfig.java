// Stand-in for the EZPhotoPicker library (siclo.com.ezphotopicker): how a photo is picked and stored.
package siclo.com.ezphotopicker.api.models;

import java.io.Serializable;

public class EZPhotoPickConfig implements Serializable {

    public PhotoSource photoSource;
    /** Directory name the photo is stored under (see EZPhotoPickStorage). */
    public String storageDir;
    /** Camera only: keep the taken photo in the device gallery too. */
    public boolean needToAddToGallery;
    /** Longest side of the stored photo in pixels; 0 keeps the size. */
    public int exportingSize;
    /** Also store "<name>_thumb.jpg" with the longest side exportingThumbSize. */
    public boolean needToExportThumbnail;
    public int exportingThumbSize;
    /** Only one photo is picked either way. */
    public boolean isAllowMultipleSelect;
}
