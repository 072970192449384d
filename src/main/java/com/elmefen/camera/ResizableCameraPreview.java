package com.elmefen.camera;

import android.app.Activity;

/**
 * CameraPreview that may also choose a preview size turned by 90 degrees when its shape fits the
 * view better (addReversedSizes).
 */
public class ResizableCameraPreview extends CameraPreview {

	public ResizableCameraPreview(Activity activity, int cameraId, LayoutMode mode, boolean addReversedSizes) {
		super(activity, cameraId, mode);
		mAddReversedSizes = addReversedSizes;
	}
}
