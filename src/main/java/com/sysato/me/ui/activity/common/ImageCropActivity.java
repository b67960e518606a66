/*
 * Lets the user crop a local image, optionally locked to an aspect ratio, and returns the path of
 * the cropped JPEG. onCreate reads the image path and ratio weights from the intent and quits if
 * the file is missing; loadImage shows a screen-sized downsampled preview turned by the EXIF
 * angle. The rotation field sums that angle with each 90-degree button turn. The done button runs
 * SaveCroppedImageTask, which compresses large originals, scales the preview's crop rectangle to
 * the file's pixels and saves the crop with the summed rotation. Success returns RESULT_OK with
 * "image_cropped_path"; the back button returns RESULT_CANCELED.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.intracircle.cnt.R;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.sysato.me.config.WooApplication;
import com.sysato.me.util.BitmapUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ImageCaptureUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.log.LogManager;

import java.util.UUID;

public class ImageCropActivity extends WZActivity implements View.OnClickListener {

	// 变量
	private int widthWeight;
	private int heightWeight;
	private String imagePath;
	/**
	 * Degrees: the EXIF angle, plus 90 for each right turn and minus 90 for each left turn; it can
	 * go negative or past 360 and is reduced only when saving.
	 */
	private int rotation = 0;
	/**
	 * No memory cache, full ARGB_8888 colour and EXACTLY scaling; used when the original is
	 * reloaded for compression.
	 */
	public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
			.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.EXACTLY).build();
	// View
	private CropImageView cropImageView;
	private Button turnLeftButton;
	private Button turnRightButton;
	private Button doneButton;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_image_crop);

		Intent intent = this.getIntent();
		// Missing weights default to 1, giving a square crop; the key "image_hight_weight" must
		// match what callers put in the intent.
		this.widthWeight = intent.getIntExtra("image_width_weight", 1);
		this.heightWeight = intent.getIntExtra("image_hight_weight", 1);
		this.imagePath = intent.getStringExtra("image_path");
		// Finishing here and returning skips view binding and image loading for a missing file.
		if (!FileUtils.isFileExists(this.imagePath)) {
			finish();
			return;
		}

		this.clearLoadingState();
		this.loadImage();
	}

	private void clearLoadingState() {
		this.cropImageView = (CropImageView) this.findViewById(R.id.crop_image_view);

		this.turnLeftButton = (Button) this.findViewById(R.id.crop_image_turn_left_btn);
		this.turnLeftButton.setOnClickListener(this);

		this.turnRightButton = (Button) this.findViewById(R.id.crop_image_turn_right_btn);
		this.turnRightButton.setOnClickListener(this);

		this.doneButton = (Button) this.findViewById(R.id.crop_image_done_btn);
		this.doneButton.setOnClickListener(this);

		this.backButton = (Button) this.findViewById(R.id.crop_image_back_btn);
		this.backButton.setOnClickListener(this);
	}

	private void loadImage() {
		// The preview is decoded down toward screen size, so its coordinates differ from the
		// file's; the save task rescales the crop rectangle to make up for this.
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imagePath, DisplayUtils.getScreenWidth(this), DisplayUtils.getScreenHeight(this));
		// An undecodable image closes the screen without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (bitmap == null) {

			finish();
			return;
		}

		cropImageView.setGuidelines(0);
		cropImageView.setImageBitmap(bitmap);
		// A zero weight leaves the crop box free; for example 16 and 9 lock the box to 16:9.
		if (widthWeight != 0 && heightWeight != 0) {
			cropImageView.setFixedAspectRatio(true);
			cropImageView.setAspectRatio(widthWeight, heightWeight);
		}

		// The EXIF angle is both applied to the view and recorded in rotation, so the saved crop
		// is turned the same way as the preview.
		int degree = ImageCaptureUtils.getExifRotation(this.imagePath);
		this.rotation += degree;
		this.cropImageView.rotateImage(degree);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Shows the loading state, builds the crop off the main thread, then reports through
	 * onCropFinished.
	 */
	private class SaveCroppedImageTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// 压缩原始文件
			WZMediaFile originFile = WZMediaFile.createLocalImageFile(imagePath);
			float compressRatio = 1;
			// Only files whose getSize exceeds 200 * 1024 (204800) are recompressed; smaller ones
			// are cropped from the original with compressRatio left at 1.
			if (originFile.getSize() > 200 * 1024) {
				int width = originFile.getImage_width();
				int height = originFile.getImage_height();
				ImageSize originSize = new ImageSize(width, height);
				ImageSize targetSize = new ImageSize(1920, 1920);
				float scaleRatio = ImageSizeUtils.computeImageScale(originSize, targetSize, ViewScaleType.FIT_INSIDE,
						true);
				// A ratio below 1 shrinks both sides, for example 3840x2160 at 0.5 becomes
				// 1920x1080; otherwise the original size is kept.
				if (scaleRatio < 1) {
					int targetWidth = (int) (width * scaleRatio);
					int targetHeight = (int) (height * scaleRatio);
					targetSize = new ImageSize(targetWidth, targetHeight);
				} else {
					targetSize = originSize;
				}
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(FileUtils.toFileUri(originFile.getLocalUrl()),
						targetSize, displayOptions);
				String savePath = WooApplication.getInstance().getImagePath() + UUID.randomUUID() + ".jpg";
				boolean success = BitmapUtils.saveBitmap(bitmap, savePath);
				// If saving fails, originFile keeps its original path and compressRatio stays 1,
				// so the crop is taken from the uncompressed file.
				if (success) {
					WZMediaFile compressFile = WZMediaFile.createLocalImageFile(savePath);
					originFile.setLocalUrl(savePath);
					originFile.setImage_height(compressFile.getImage_height());
					originFile.setImage_width(compressFile.getImage_width());
					// Width of the saved file over the original width; for example 1920 / 3840
					// gives 0.5.
					compressRatio = (float) compressFile.getImage_width() / width;
					originFile.setSize(compressFile.getSize());
				}
			}
			// 生成裁剪图片
			RectF rectf = cropImageView.getActualCropRect();
			// The sample size comes from the file the preview was decoded from, and compressRatio maps
			// that to the file that is actually cropped; for example, sample 2 turns left 100 into 200.
			int scaleSize = BitmapUtils.getSampleSizeForFile(imagePath, DisplayUtils.getScreenWidth(ImageCropActivity.this),
					DisplayUtils.getScreenHeight(ImageCropActivity.this));
			LogManager.debug("ImageCropActivity", rectf.top + ":" + rectf.left + ":" + rectf.bottom + ":"
					+ rectf.right);
			// Combines both factors: sample size 4 with compressRatio 0.5 gives 2, and a value of
			// exactly 1 leaves the rectangle unchanged.
			float fileScale = scaleSize * compressRatio;
			if (fileScale != 1) {
				rectf.left *= fileScale;
				rectf.right *= fileScale;
				rectf.top *= fileScale;
				rectf.bottom *= fileScale;
			}
			LogManager.debug("ImageCropActivity", rectf.top + ":" + rectf.left + ":" + rectf.bottom + ":"
					+ rectf.right);
			String queryPath = WooApplication.getInstance().getImagePath();
			queryPath += UUID.randomUUID().toString() + ".jpg";
			LogManager.debug("ImageCropActivity", queryPath);
			// In Java the remainder keeps the sign of rotation, so 450 becomes 90 while -90 stays
			// -90.
			boolean success = BitmapUtils.saveCroppedFile(originFile.getLocalUrl(), queryPath, rectf, rotation % 360);
			// A null result tells onCropFinished that the crop failed.
			if (!success) {
				return null;
			}
			return queryPath;
		}

		@Override
		protected void onPostExecute(String result) {
			onCropFinished(result);
		}

		/**
		 * On failure a toast is shown and the screen stays open for another try; on success the
		 * path is returned and the screen closes.
		 */
		protected void onCropFinished(String result) {
			super.onPostExecute(result);
			dismissLoading();
			if (result == null) {
				ToastUtils.showToast("Failed");
			} else {
				Intent intent = new Intent();
				intent.putExtra("image_cropped_path", result);
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.crop_image_back_btn:
			// The back button sets RESULT_CANCELED explicitly before closing.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.crop_image_turn_left_btn:
			rotation -= 90;
			cropImageView.rotateImage(-90);
			break;
		case R.id.crop_image_turn_right_btn:
			rotation += 90;
			cropImageView.rotateImage(90);
			break;
		case R.id.crop_image_done_btn:
			// A new task is created on each click, since an AsyncTask instance can be executed
			// only once.
			SaveCroppedImageTask saveImageTask = new SaveCroppedImageTask();
			saveImageTask.execute();
			break;
		}
	}

}
