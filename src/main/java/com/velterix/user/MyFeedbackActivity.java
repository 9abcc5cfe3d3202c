/*
 * Shows a feedback form where the user enters text and an optional email and attaches pictures
 * taken with the camera or picked from the gallery. Each attached picture is shown in a grid and
 * loaded asynchronously through ImageLoader. Once loaded, it is written as a JPEG into the
 * external cache directory under the md5 of its URI. On submit, the form fields and every file in
 * that cache directory are posted as a multipart request. imagePaths feeds the grid and always
 * ends with the add-picture cell, and uploadNames records the saved file names. Both the cache and
 * external files directories are wiped when the screen is created and when it is destroyed.
 */
package com.velterix.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velterix.common.BaseActivity;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedbackActivity extends BaseActivity implements OnClickListener {
	private LayoutInflater inflater;
	private MyApplication app;
	/**
	 * Names ("md5(uri).jpg") of pictures saved into the external cache directory; submitFeedback
	 * only checks whether this is empty, the upload itself lists the directory.
	 */
	private ArrayList<String> uploadNames;
	private EditText contentEdit, emailEdit;
	private ImageButton backButton;
	private ImageLoader imageLoader;
	/**
	 * URIs shown in the grid; the last entry is always the add-button drawable, and new pictures
	 * are inserted just before it.
	 */
	private ArrayList<String> imagePaths;
	private GridView gridView;
	private ImageGridAdapter adapter;
	/**
	 * Set when the camera is launched; iconUri holds its string form, which is what the camera
	 * result actually reads and what onCreate restores after a restart.
	 */
	private Uri imageUri;
	private Button submitButton;
	private Dialog loadingDialog;
	private String iconUri = "";

	/**
	 * Relies on inflater and imageLoader already being set, because the adapter's getView uses
	 * both.
	 */
	private void initViews() {
		imagePaths = new ArrayList<String>();
		uploadNames = new ArrayList<String>();

		// 添加图片按钮的地址
		imagePaths.add("drawable://" + R.drawable.my_feedback_add_pic);

		backButton = (ImageButton) findViewById(R.id.my_feedback_back);
		gridView = (GridView) findViewById(R.id.my_feedback_gridView1);
		emailEdit = (EditText) findViewById(R.id.my_feedback_email);
		contentEdit = (EditText) findViewById(R.id.my_feedback_edit);
		submitButton = (Button) findViewById(R.id.my_feedback_submit);
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		adapter = new ImageGridAdapter(imagePaths);
		gridView.setAdapter(adapter);
		// 初始化加载对话框
		loadingDialog = new Dialog(this, R.style.FullHeightDialog);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	@SuppressLint("NewApi")
	private void saveBitmap(String dir, String name, Bitmap bitmap) {
		// Quality drops by one per 100 KiB of pixel data: a 2,000,000-byte bitmap gives 2,000,000
		// / 102,400 = 19, so quality 81. A 12,000,000-byte bitmap gives 117 and a negative result,
		// which is replaced by 10. Exactly 10,240,000 bytes gives 0, which is kept.
		int quality = 100 - (int) ((float) bitmap.getByteCount() / (100 * 1024));
		if (quality < 0) {
			quality = 10;
		}

		try {
			File file = new File(dir + "/" + name);
			File dirFile = new File(dir);
			// mkdir creates only the last directory level.
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			// An existing file is left untouched, so picking the same URI again does not rewrite
			// it because the md5 name is identical.
			if (!file.exists()) {
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(CompressFormat.JPEG, quality, fos);

				fos.flush();
				fos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("yy", e.toString());
		}
	}

	private void submitFeedback() {
		SharedPreferences sp = getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		String userId = "0";
		String phoneNum = "0";
		// Users who are not logged in are sent with userid and phone both "0".
		if (sp.getBoolean("isLogined", false)) {
			userId = sp.getInt("uid", 0) + "";
			phoneNum = sp.getString("user_name", "0");
		}

		String content = contentEdit.getText().toString();
		String email = emailEdit.getText().toString();
		Map<String, String> formParams = AppUtils.getParamMap();

		StringBuilder sb = new StringBuilder();
		sb.append(android.os.Build.MANUFACTURER).append("-").append(android.os.Build.MODEL);
		formParams.put("type", "2");
		formParams.put("phone_models", sb.toString());
		formParams.put("userid", userId);
		formParams.put("phone", phoneNum);
		formParams.put("content", content);
		formParams.put("email", email);

		String path = MyApplication.baseUrl + "userFeedback?";

		// Checks run in order: something to send (text or at least one saved picture), then email
		// format (an empty email is accepted), then network. Each failure shows a toast and
		// returns before the loading dialog appears.
		if (content.length() == 0 && uploadNames.size() == 0) {
			AppUtils.showShortToast(this, "请输入内容");
			return;
		}

		if (!AppUtils.isValidEmail(email) && email.length() > 0) {
			AppUtils.showShortToast(this, "邮箱格式输入错误");
			return;
		}

		// 网络未连接提示
		if (!NetworkManager.isNetworkAvailable(this)) {
			AppUtils.showNetDisconnectedToast(this);
			return;
		}

		// 提交反馈
		loadingDialog.show();

		Map<String, Object> fileParams = new HashMap<String, Object>();

		// 取出所有缓存目录的文件
		File[] files = new File(getExternalCacheDir().getPath()).listFiles();
		for (int i = 0; i < files.length; i++) {
			fileParams.put("upfile" + (i + 1), files[i]);
		}

		RequestManager manager = RequestManager.getInstance();

		HttpRequest request = manager.createRequest(HttpRequest.HttpMethod.POST);
		request.setUrl(path);
		request.setContext(this);
		request.setParams(formParams);
		request.setFiles(fileParams);

		manager.send(request, new ResponseCallback<String>() {

			@Override
			public void onSuccess(String response) {
				loadingDialog.dismiss();
				try {
					// A status of "0" means accepted and closes the screen; any other status keeps
					// the form for a retry. JSON errors are only printed, after the dialog has
					// already been dismissed.
					JSONObject responseObj = new JSONObject(response);
					String status = responseObj.getString("status");
					if (status.equals("0")) {
						AppUtils.showShortToast(MyFeedbackActivity.this, "您的反馈已提交，我们会尽快解决您的问题");
						finish();
					} else {
						AppUtils.showShortToast(MyFeedbackActivity.this, "反馈提交失败，请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String response) {
				AppUtils.showShortToast(MyFeedbackActivity.this, "反馈提交失败，请重试");
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Builds a new chooser dialog on each tap of the add cell; its buttons start the camera
	 * (request code 0) or the gallery (request code 1).
	 */
	private Dialog createImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		View dialogview = LayoutInflater.from(this).inflate(R.layout.fragment_my_headimage_dialog_view, null);
		window.setContentView(dialogview);
		View camera = dialogview.findViewById(R.id.headimage_camera);
		View gallery = dialogview.findViewById(R.id.headimage_gallery);
		TextView title = (TextView) dialogview.findViewById(R.id.headimage_title);
		title.setText("选择图片方式");
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.headimage_camera:

					// 检测摄像头是否可用
					Camera c = null;
					// Opening and immediately releasing the camera only probes availability; if it
					// throws, the toast is shown and the return skips dialog.dismiss(), so the
					// chooser stays open.
					try {
						c = Camera.open(); // attempt to get a Camera instance
					} catch (Exception e) {
						// Camera is not available (in use or does not exist)
						AppUtils.showToast(app, "请启动相机相关权限", 3.0);
						return;
					} finally {
						if (c != null)
							c.release();
					}

					String state = Environment.getExternalStorageState();
					// 有sd卡时
					if (state.equals(Environment.MEDIA_MOUNTED)) {

						// 先判断照相目录是否存在，如果存在，就递归删除所有文件
						File f = getExternalFilesDir("");
						if (f.exists()) {
							AppUtils.deleteRecursive(f);
						}

						Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String path = getExternalFilesDir("").getPath() + "/camera";
						f = new File(path);
						if (!f.exists()) {
							f.mkdirs();
						}
						// The target file is named by the current time in milliseconds. The URI is
						// stored before launching so onActivityResult can locate the photo,
						// because the capture result carries no path of its own.
						File file = new File(path + "/" + System.currentTimeMillis() + ".jpg");
						imageUri = Uri.fromFile(file);
						iconUri = imageUri.toString();
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

						startActivityForResult(captureIntent, 0);
					}
					break;
				case R.id.headimage_gallery:
					Intent pickIntent = new Intent(Intent.ACTION_PICK);
					pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(pickIntent, 1);
					break;

				default:
					break;
				}
				// Reached after either choice, but not after a camera-probe failure.
				dialog.dismiss();
			}

		};

		camera.setOnClickListener(listener);
		gallery.setOnClickListener(listener);

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String imagePath = "";
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:// 相机

				// The camera wrote to EXTRA_OUTPUT, so the path comes from iconUri rather than
				// from the returned intent.
				Uri image = Uri.parse(iconUri);
				if (image != null) {
					imagePath = image.toString();
				}
				break;
			case 1:// 图库

				if (data != null) {
					Uri pickedUri = data.getData();
					imagePath = pickedUri.toString();
					if (!imagePath.startsWith("file:")) {
						String[] projection = { MediaStore.Images.Media.DATA };
						// 查询该图片的文件路径
						Cursor cursor = getContentResolver().query(pickedUri, projection, null, null, null);
						int columnIndex = cursor.getColumnIndexOrThrow("_data");
						cursor.moveToFirst();
						String filePath = cursor.getString(columnIndex);
						imagePath = "file://" + filePath;
					}
					Log.e("yy", imagePath);
				} else {
					return;
				}
				break;
			default:
				break;
			}

			// 加载图片并主动保存(存入SD卡)
			imageLoader.loadImage(imagePath, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// 加载成功后，保存图片并记录文件名
					String fileName = AppUtils.md5(imageUri) + ".jpg";
					saveBitmap(getExternalCacheDir().getPath(), fileName, loadedImage);
					uploadNames.add(fileName);
				}
			});

			// 插入到添加按钮之前
			imagePaths.add(imagePaths.size() - 1, imagePath);
			// 通知GridView数据改变，进行界面刷新
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_feedback_submit:
			// 提交反馈到服务器
			submitFeedback();
			break;
		case R.id.my_feedback_back:
			finish();
			break;
		}
	}

	private class ImageViewHolder {
		private ImageView thumbView;
		private ImageView deleteView;
	}

	/**
	 * Shares the activity's imagePaths list, so adding or removing entries on either side is
	 * visible after notifyDataSetChanged.
	 */
	public class ImageGridAdapter extends BaseAdapter {

		private ArrayList<String> imagePaths;

		public ImageGridAdapter(ArrayList<String> imagePaths) {
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {

			if (imagePaths == null)
				return 0;
			// At most five cells are shown. With four pictures plus the add cell all fit; a fifth
			// picture pushes the add cell beyond the fifth cell, so it no longer appears.
			return imagePaths.size() > 5 ? 5 : imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths == null ? null : imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View conView, ViewGroup parent) {
			ImageViewHolder holder = null;

			if (conView == null) {
				holder = new ImageViewHolder();
				conView = inflater.inflate(R.layout.my_feedback_gridview_item, null);
				holder.thumbView = (ImageView) conView.findViewById(R.id.my_feedback_gridview_item_pic);
				holder.deleteView = (ImageView) conView.findViewById(R.id.my_feedback_gridview_item_delete);
				conView.setTag(holder);
			} else {
				holder = (ImageViewHolder) conView.getTag();
			}

			// 点击最后一位去添加图片
			if (position == imagePaths.size() - 1) {
				holder.deleteView.setVisibility(View.GONE);

				holder.thumbView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Rechecks against the list size at click time, since the captured
						// position may have shifted after deletions.
						if (position == imagePaths.size() - 1)
							createImageDialog().show();
					}
				});

			} else {
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 删除缓存目录的文件
						String fileName = AppUtils.md5(imagePaths.get(position)) + ".jpg";
						File imageFile = new File(getExternalCacheDir().getPath() + "/" + fileName);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						imagePaths.remove(position);
						uploadNames.remove(fileName);
						adapter.notifyDataSetChanged();
					}
				});
			}

			// Also draws the add-button drawable for the last cell through the same loader.
			imageLoader.displayImage(imagePaths.get(position), holder.thumbView, MyApplication.displayOptions);

			return conView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pending camera URI is restored, and on a restart the photo folder is kept, so a
		// capture started before a restart can still be found.
		if (savedInstanceState != null) {
			iconUri = savedInstanceState.getString("IconUri");
		}

		// 进入时先删除两个缓存目录的文件
		File f = getExternalCacheDir();
		if (f.exists()) {
			AppUtils.deleteRecursive(f);
		}

		f = getExternalFilesDir("");
		if (savedInstanceState == null && f.exists()) {
			AppUtils.deleteRecursive(f);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);
		app = (MyApplication) getApplication();
		inflater = LayoutInflater.from(this);
		imageLoader = ImageLoader.getInstance();

		initViews();
	}

	// 销毁时删除缓存和照相的文件
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Wipes both directories on every destroy, so saved pictures never outlive the screen
		// instance.
		File f = getExternalCacheDir();
		if (f.exists()) {
			AppUtils.deleteRecursive(f);
		}

		f = getExternalFilesDir("");
		if (f.exists()) {
			AppUtils.deleteRecursive(f);
		}
	}

	// 保存照相URI
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only written once a capture has been started; otherwise nothing is stored and iconUri is
		// restored as null.
		if (imageUri != null) {
			outState.putString("IconUri", imageUri.toString());
		}
	}
}
