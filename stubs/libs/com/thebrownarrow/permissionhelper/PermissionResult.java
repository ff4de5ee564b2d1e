// Stand-in for the permission helper library (com.thebrownarrow): the answer to a permission request.
package com.thebrownarrow.permissionhelper;

public interface PermissionResult {

    void permissionGranted();

    void permissionDenied();

    /** Denied with "don't ask again": the system will not ask any more. */
    void permissionForeverDenied();
}
