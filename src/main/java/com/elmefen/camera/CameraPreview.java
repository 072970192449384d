/*
 * Opens one hardware camera when built and shows its preview on this surface. surfaceCreated
 * attaches the holder, and each surfaceChanged turns the preview to match the screen's rotation,
 * picks the supported preview size whose shape is closest to the view and restarts the preview. It
 * then requests a layout so onMeasure sizes the view to that shape under the chosen LayoutMode.
 * The display orientation worked out there is reused to turn captured frames upright, and
 * surfaceDestroyed releases the camera, after which surfaceChanged does nothing.
 */
package com.elmefen.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elmefen.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * SurfaceView showing the preview of one camera. LayoutMode picks how the preview fills its
 * parent: whole preview inside it (FitToParent) or the parent filled and the preview cropped
 * (NoBlank). takePreviewPicture hands the next preview frame, upright and as the user saw it, to
 * the TakenPictureListener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public enum LayoutMode {FitToParent, NoBlank}

	public interface TakenPictureListener {
		void onComplete(Bitmap image, View mCurrentUrlMask);
	}

	/**
	 * Set by ResizableCameraPreview and read by closestSize.
	 */
	protected boolean mAddReversedSizes;
	private Activity mActivity;
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private int mCameraId;
	private LayoutMode mLayoutMode;
	/**
	 * Clockwise degrees (0, 90, 180 or 270) set in surfaceChanged; takePreviewPicture uses the
	 * same value to turn captured frames.
	 */
	private int mDisplayOrientation;
	private TakenPictureListener mTakenPictureListener;

	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mActivity = activity;
		mCameraId = cameraId;
		mLayoutMode = mode;
		// The camera is held from construction until killCamera; Camera.open throws a
		// RuntimeException if the camera cannot be opened.
		mCamera = Camera.open(cameraId);
		getHolder().addCallback(this);
	}

	public void setTakenPictureListener(TakenPictureListener listener) {
		mTakenPictureListener = listener;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Config.LogDebug("CameraPreview", "setPreviewDisplay: " + e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// The preview size cannot change while the preview runs, so the preview is stopped first
		// and restarted at the end.
		mCamera.stopPreview();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
		int degrees = 90 * mActivity.getWindowManager().getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front sensor at 270 with the display unturned gives (270 + 0) % 360 =
			// 270, then (360 - 270) % 360 = 90.
			mDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// Example: a back sensor at 90 with the display turned 90 gives (90 - 90 + 360) % 360
			// = 0.
			mDisplayOrientation = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(mDisplayOrientation);
		Camera.Parameters parameters = mCamera.getParameters();
		boolean portrait = mDisplayOrientation % 180 != 0;
		// When the preview is turned a quarter, the camera's width runs along the view's height,
		// so the sides are swapped: a 1080x1920 portrait view asks for shape 1920/1080, about
		// 1.78, which 1280x720 matches.
		mPreviewSize = closestSize(parameters.getSupportedPreviewSizes(),
				portrait ? height : width, portrait ? width : height);
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		mCamera.setParameters(parameters);
		// Asks for a new measure so onMeasure uses the size just chosen.
		requestLayout();
		mCamera.startPreview();
	}

	// The size whose shape is closest to the view's; with mAddReversedSizes also turned sizes count.
	private Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
		// An empty list makes get(0) throw. On equal differences the earlier size stays, since
		// only a strictly smaller difference replaces it.
		Camera.Size best = sizes.get(0);
		double target = (double) width / height, bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - target);
			if (mAddReversedSizes) {
				diff = Math.min(diff, Math.abs((double) size.height / size.width - target));
			}
			if (diff < bestDiff) {
				bestDiff = diff;
				best = size;
			}
		}
		return best;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mPreviewSize != null && width > 0 && height > 0) {
			boolean portrait = mDisplayOrientation % 180 != 0;
			float previewRatio = portrait ? (float) mPreviewSize.height / mPreviewSize.width
					: (float) mPreviewSize.width / mPreviewSize.height;
			boolean widerThanView = previewRatio > (float) width / height;
			// With FitToParent, a preview wider than the view keeps the width and shrinks the
			// height; NoBlank keeps the height and widens past the view. Example: ratio 0.5625 in
			// a 1080x2000 view (0.54) gives 1080x1920 with FitToParent and 1125x2000 with NoBlank.
			if (widerThanView == (mLayoutMode == LayoutMode.FitToParent)) {
				height = (int) (width / previewRatio);
			} else {
				width = (int) (height * previewRatio);
			}
		}
		setMeasuredDimension(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		killCamera();
	}

	public void takePreviewPicture(final View mCurrentUrlMask) {
		// Only the next preview frame is taken. It arrives as NV21 bytes of the current preview
		// size and goes through JPEG at quality 90 to become a Bitmap.
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
						.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
				Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
				// The front camera's preview is mirrored before it is turned.
				Matrix matrix = new Matrix();
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					matrix.postScale(-1, 1);
				}
				matrix.postRotate(mDisplayOrientation);
				// The filter flag smooths the pixels of the turned image.
				Bitmap image = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
				if (mTakenPictureListener != null) {
					mTakenPictureListener.onComplete(image, mCurrentUrlMask);
				}
			}
		});
	}

	public void killCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Clearing the field makes a second call do nothing and makes surfaceChanged return
			// early.
			mCamera = null;
		}
	}
}
