/*
 * Full-screen camera activity that reads a QR code and, once AccountLink.safeUrl accepts the text,
 * returns it as the qr extra with RESULT_OK. startPreview proceeds only when the activity is in
 * the foreground, the surface is valid, camera permission is granted and no camera is open. That
 * lets onResume, the surface callbacks and the permission result all call it in any order. Frames
 * are taken one at a time with a one-shot callback, decoded on a single background thread and
 * judged back on the UI thread. stopPreview releases the camera on pause, surface loss and
 * destroy.
 */
package com.sellania.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceQrScanner extends Activity implements SurfaceHolder.Callback {
	private SurfaceView preview;
	private TextView hint;
	private Camera camera;
	/**
	 * Set once a code is accepted; nextFrame then stops requesting frames.
	 */
	private boolean found;
	private boolean foreground;
	/**
	 * A single thread means at most one decode runs at a time. After onDestroy shuts it down, no
	 * new frame is taken.
	 */
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff111112);
		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
		TextView close = ViralUi.text(this, "Cancel", 16, 0xfffafafa, true);
		close.setPadding(ViralUi.dp(this, 20), ViralUi.dp(this, 16), ViralUi.dp(this, 20), ViralUi.dp(this, 16));
		close.setBackground(ViralUi.shape(this, 0xff151616, 10));
		close.setOnClickListener(__ -> finish());
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
		closeParams.setMargins(ViralUi.dp(this, 15), ViralUi.dp(this, 15), 0, 0);
		root.addView(close, closeParams);
		hint = ViralUi.text(this, "Point the camera at your Cinebox login QR code.",
				16, 0xfffafafa, true);
		hint.setGravity(Gravity.CENTER);
		hint.setPadding(ViralUi.dp(this, 18), ViralUi.dp(this, 18), ViralUi.dp(this, 18), ViralUi.dp(this, 18));
		hint.setBackground(ViralUi.shape(this, 0xff151616, 14));
		FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
		hintParams.setMargins(ViralUi.dp(this, 16), 0, ViralUi.dp(this, 16), ViralUi.dp(this, 24));
		root.addView(hint, hintParams);
		setContentView(root);
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1 must match the check in onRequestPermissionsResult; until permission
			// is granted, startPreview returns early.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}
	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		startPreview();
	}
	@Override protected void onPause() {
		// foreground is cleared before the camera stops, so a decode result arriving afterwards is
		// discarded.
		foreground = false;
		stopPreview();
		super.onPause();
	}
	@Override protected void onDestroy() {
		stopPreview();
		decoder.shutdownNow();
		super.onDestroy();
	}
	@Override public void surfaceCreated(SurfaceHolder holder) { startPreview(); }
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { startPreview(); }
	@Override public void surfaceDestroyed(SurfaceHolder holder) { stopPreview(); }
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
		super.onRequestPermissionsResult(requestCode, permissions, grants);
		if (requestCode != 1) return;
		// An empty grants array is treated like a denial and shows the paste-link hint.
		if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startPreview();
		else hint.setText("Camera permission is off. You can paste the login link from your account.");
	}
	private void startPreview() {
		if (!foreground || camera != null || !preview.getHolder().getSurface().isValid()
				|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
		try {
			camera = Camera.open();
			// The preview is always rotated by 90 degrees, while the frames given to decode keep
			// their unrotated layout.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			// Continuous picture focus is set only when the camera lists it as supported.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(preview.getHolder());
			camera.startPreview();
			nextFrame();
		} catch (Exception e) {
			// Any failure during setup releases whatever was opened and shows the fallback hint.
			stopPreview();
			hint.setText("Camera unavailable. You can paste the login link from your account.");
		}
	}
	private void stopPreview() {
		Camera active = camera;
		// camera is cleared before release, so frame callbacks that compare camera with their own
		// camera ignore this one.
		camera = null;
		if (active == null) return;
		try {
			active.setPreviewCallback(null);
			active.stopPreview();
		} catch (RuntimeException ignore) {}
		// release runs even when stopping the preview threw.
		active.release();
	}
	// Grabs one preview frame, decodes it off the main thread and retries until a valid code is found.
	private void nextFrame() {
		Camera active = camera;
		if (active == null || found || decoder.isShutdown()) return;
		active.setOneShotPreviewCallback((data, frameCamera) -> {
			if (data == null || camera != frameCamera || decoder.isShutdown()) return;
			Camera.Size size = frameCamera.getParameters().getPreviewSize();
			// The decoder thread works on its own copy of the frame bytes.
			byte[] pixels = data.clone();
			decoder.execute(() -> {
				String text = decode(pixels, size.width, size.height);
				runOnUiThread(() -> {
					// A result is dropped if the camera was replaced or closed, the activity left
					// the foreground or it is finishing.
					if (camera != frameCamera || !foreground || isFinishing()) return;
					if (AccountLink.safeUrl(text)) {
						found = true;
						setResult(Activity.RESULT_OK, new Intent().putExtra("qr", text));
						finish();
					} else {
						// A code that safeUrl rejects updates the hint; when no code is decoded
						// (null), the hint is left as it is. Either way, the next frame is
						// requested 150 ms later.
						if (text != null) hint.setText("Scan a Cinebox Web or TV login QR code.");
						preview.postDelayed(this::nextFrame, 150L);
					}
				});
			});
		});
	}
	private static String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is read as luminance with no crop and no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException | IllegalArgumentException ignored) {
			return null;
		}
	}
}
