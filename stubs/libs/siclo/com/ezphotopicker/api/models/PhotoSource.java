// Stand-in for the EZPhotoPicker library (siclo.com.ezphotopicker): where a picked photo comes from.
package siclo.com.ezphotopicker.api.models;

public enum PhotoSource { CAMERA, GALLERY }
