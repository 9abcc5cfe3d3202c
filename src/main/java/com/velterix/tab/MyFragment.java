/*
 * Runs the user tab. It shows a logged-in or logged-out header, a seven-entry menu whose second
 * entry carries an unread badge, a toggle that stores a 3D mode of 4096 (off) or 4097 (on), and a
 * field that saves an integer reminder value. A new head image goes from a camera capture or
 * gallery pick (request codes 0 and 1) into a crop request (code 2); the returned bitmap is
 * written to my_icon.jpg in the cache dir and posted as a multipart upload. State is shared
 * through the "keeconfig" preferences, the MyApplication fields userInfo and mode3d, and
 * broadcasts that carry login, user-info and unread-tip changes. onCreateView must run first: it
 * finds every view and registers the receiver that onDestroy unregisters, and onResume then loads
 * isLogined, which the menu and unread logic read.
 */
package com.velterix.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseFragment;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.RichTextInfo;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.parser.MessageDao;
import com.velterix.parser.Message2;
import com.velterix.user.ConfirmDialog;
import com.velterix.user.LoginActivity;
import com.velterix.user.MyActionActivity;
import com.velterix.user.MyCacheActivity;
import com.velterix.user.MyCollectionActivity;
import com.velterix.user.MyDecorateActivity;
import com.velterix.user.MyFeedbackActivity;
import com.velterix.user.MyNotifyActivity;
import com.velterix.user.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFragment extends BaseFragment{

	/**
	 * Application object shared with other screens; this fragment reads userInfo from it and keeps
	 * mode3d in step with the stored mode_3d preference.
	 */
	private MyApplication app;
    
	private ImageLoader imageLoader;
	
	private EditText remindEdit;
	
	private Button remindButton;
	
	private TextView remindLabel;
	/**
	 * Kept in step with vrModeOn by setVrMode and by the no-gyroscope path, which forces it back
	 * to unchecked.
	 */
	private ToggleButton vrToggle;

	/**
	 * Built on the first showVrTipDialog call and reused afterwards, so the text passed on later
	 * calls does not change the dialog.
	 */
	private Dialog vrTipDialog;

	private View rootView;

	private Button loginButton = null;
	private Button settingButton = null;
	
	private ImageView logoIcon;
	private TextView phoneText;
	
	/**
	 * menuTitles, menuIcons and menuIds are parallel arrays indexed by menu position, and that
	 * position is also the view tag that MenuClickListener switches on. Reordering one array means
	 * reordering the other two and the switch cases as well.
	 */
	private String[] menuTitles = {
			"我的活动", 
			"我的消息",
			"我的收藏",
			"我的搭配",
			"清除缓存",
			"暴风魔镜",
			"我要反馈"};
	private int[] menuIcons = {
			R.drawable.my_active_icon,
			R.drawable.my_notification_icon,
			R.drawable.my_collection_icon,
			R.drawable.my_decorate_icon,
			R.drawable.my_cache_icon,
			R.drawable.my_mojing_icon,
			R.drawable.my_feedback_icon};
	private int[] menuIds = {
			R.id.my_action,
			R.id.my_notification,
			R.id.my_collection,
			R.id.my_decorate,
			R.id.my_cache,
			R.id.my_mojing,
			R.id.my_feedback};
	
	/**
	 * Set from headimgurl when an upload response reports status "0".
	 */
	private String headImageUrl = "";
	
	private RelativeLayout loggedInInfoLayout = null;
	private RelativeLayout loggedOutInfoLayout = null;
	
	/**
	 * Recomputed by refreshUnreadMessages and read by setupMenuItems to choose the badge
	 * background and number.
	 */
	private int unreadCount = 0;
	/**
	 * Updated by setUserVisibleHint; while true, refreshUnreadMessages clears the tab-icon tip
	 * instead of showing it.
	 */
	private boolean isUserVisible = false;
	
	private LoginStateReceiver loginStateReceiver;
	
	/**
	 * Loaded from preferences in onResume; it gates the menu destinations and whether
	 * refreshUnreadMessages does anything.
	 */
	private boolean isLogined;
	
	/**
	 * Measured logo width plus 50 pixels. It is used as the crop output size, and half of it is
	 * used as the rounded-corner radius of the head image.
	 */
	private int headIconSize = 0;
	private RichTextInfo userInfo;
	
	private MessageDao messageDao;

	/**
	 * String form of the camera output URI. onSaveInstanceState saves it and onCreateView restores
	 * it, so the capture result can still be found if the fragment is recreated while the camera
	 * app is open.
	 */
	private String iconUriText = "";
	private Uri iconUri;
	/**
	 * 当 VR模式打开时 true，关闭时为 false
	 */
	private boolean vrModeOn = false;
	private int lastVrMode = -1;
	/**
	 * Fixed prefix for remindLabel. refreshUnreadMessages rebuilds the label from this prefix, so
	 * repeated refreshes do not stack up count text.
	 */
	String remindText;
	
	/**
	 * Counts messages whose flag is not "1" and whose uid equals the stored uid, writes the total
	 * and unread counts to remindLabel, redraws the badge and updates the tab tip. Example: flags
	 * "1","0","0" with uids 7,7,8 and stored uid 7 give 3 in total and 1 unread. Nothing happens
	 * while logged out.
	 */
	private void refreshUnreadMessages(){
		if(isLogined){
			SharedPreferences uidpref = getActivity().getSharedPreferences("keeconfig", Activity.MODE_PRIVATE);
			
			// When no uid is stored this is -1, so only messages with uid -1 would count.
			int uid = uidpref.getInt("uid", -1);
			try {
				// Reset before the query so repeated calls do not add to an old count; if the
				// query throws, the count stays at 0 and the screen is not updated.
				unreadCount = 0;
				
			   List< Message2> messages=messageDao.getDao().queryBuilder().orderBy("id", false).query();
			   remindLabel.setText(remindText+"-->>消息总数 ="+messages.size());
			   
			   for(int i=0;i < messages.size();i++){
				   String value = messages.get(i).getFlag();
				   if(!value.equals("1")){
					   if(uid == messages.get(i).getUid()){
						   unreadCount++;
					   }
				   }
			   }
			   // Appends to the text set just above, so the label shows both the total and the
			   // unread count.
			   remindLabel.setText(remindLabel.getText().toString()+"-->>我的未读消息总数 ="+unreadCount);
				
				setupMenuItems(rootView);

				// The tab tip is shown only when the tab is not visible and at least one message
				// is unread; in every other case it is cleared.
				if (!isUserVisible) {
					sendIconTipBroadcast(unreadCount > 0);
				} else {
					sendIconTipBroadcast(false);
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Uploads the image that onActivityResult writes to my_icon.jpg in the cache dir, sending it
	 * as the upfile part together with uid, token, type "2" and AppUtils's base parameters. If the
	 * file is absent it shows a toast and sends nothing.
	 */
	private void uploadHeadImage() {
		
		final File upFile = new File(PageTitles.cacheDir, "my_icon.jpg");
		if (!upFile.exists()) {
			AppUtils.showShortToast(getActivity(), "文件不存在");
			return;
		}

		SharedPreferences  sp = getActivity().getSharedPreferences("keeconfig", Activity.MODE_PRIVATE);
                                                        
		int uid = sp.getInt("uid", -1);
		// When nothing is stored, uid is -1 and the token is an empty string; both are sent as
		// they are.
		String token = sp.getString("token", "");

		Map<String, String> map = AppUtils.getParamMap();
		map.put("uid", String.valueOf(uid));
		map.put("token", token);
		map.put("upfile", "upfile");
		map.put("type", "2");
		
		Map<String, File> fileMap = new HashMap<String, File>();
		fileMap.put("upfile", upFile);

		String uploadurl = MyApplication.baseUrl + "UploadHeadImg";
		
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.POST);
		request.setUrl(uploadurl);
		request.setContext(getActivity());
		request.setParams(map);
		request.setFiles(fileMap);
		
		// A reply whose status is "0" stores headimgurl, broadcasts the get-userinfo action so
		// user data is reloaded, and shows a toast. Any other status gives no feedback, and JSON
		// errors are only printed.
		RequestManager.getInstance().send(request, 
				new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				LogUtil.error("yy", response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String status = jsonObject.getString("status");
					if (status.equals("0")) {
						headImageUrl = jsonObject.getString("headimgurl");
						Intent intent = new Intent("keeshow.get.userinfo.broadcast.action");
						getActivity().sendBroadcast(intent);
						AppUtils.showShortToast(getActivity(), "上传成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(String message) {
				LogUtil.error("yy", message);
				AppUtils.showShortToast(getActivity(), "上传头像失败");
			}
		});

	}
	/**
	 * Builds a new chooser dialog on each call. The camera choice first opens and releases the
	 * camera to probe that it is available, and the gallery choice launches a picker; both
	 * outcomes continue in onActivityResult.
	 */
	private Dialog createHeadImageDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_my_headimage_dialog_view, null);
		window.setContentView(rootView);

		View camera = rootView.findViewById(R.id.headimage_camera);
		View gallery = rootView.findViewById(R.id.headimage_gallery);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.headimage_camera:
					Camera c=null;
					try {
						c = Camera.open();
					} catch (Exception e) {
						// camera not available: leave the dialog open
						AppUtils.showToast(app, "请启动相机相关权限", 3.0);
						return;
					}finally{
						if (null!=c) {
							c.release();
						}
					}
					// Without mounted external storage, this break skips the capture and falls
					// through to dismiss.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						break;
					}
					Intent cameraInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The timestamp names the capture file, and the resulting URI is kept both as
					// a Uri and as text, because only the text survives recreation.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

					File parentPath = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/");
					File destination = new File(parentPath, sdf.format(new Date()) + "_ZMZ.jpg");
					iconUri = Uri.fromFile(destination);
					iconUriText = iconUri.toString();
					cameraInt.putExtra(MediaStore.EXTRA_OUTPUT, iconUri);

					// Because EXTRA_OUTPUT is set, the image goes to the given file, which is why
					// request 0 later reads iconUriText instead of the result intent.
					startActivityForResult(cameraInt, 0);
					
					break;
				case R.id.headimage_gallery:
					Intent galleryInt = new Intent(Intent.ACTION_PICK);
					galleryInt.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");

					// For request 1 the result intent's data is the picked image URI.
					startActivityForResult(galleryInt, 1);
					break;
				}
				// Reached after either choice, including the no-storage break; only the
				// camera-failure return keeps the dialog open.
				dialog.dismiss();
			}
		};
		camera.setOnClickListener(listener);
		gallery.setOnClickListener(listener);

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	/**
	 * Lazily builds the single tip dialog. The passed text replaces the layout's description only
	 * on devices without a gyroscope, and touching outside does not close it, so only the OK
	 * button does.
	 */
	private Dialog showVrTipDialog(Activity activity,String text) {
		if (vrTipDialog == null) {
			vrTipDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
			vrTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = vrTipDialog.getWindow();

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View rootView = inflater.inflate(R.layout.fragment_my_vr_tipdialog_view, null);
			window.setContentView(rootView);

			Button okButton = (Button) rootView.findViewById(R.id.my_vr_tipdialog_okBn);
			TextView description=(TextView) rootView.findViewById(R.id.describle);
			if (!AppUtils.hasSensor(getActivity(), Sensor.TYPE_GYROSCOPE)) {
				description.setText(text);
			}
			okButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					vrTipDialog.dismiss();
				}
			});

			vrTipDialog.setCanceledOnTouchOutside(false);

		}

		return vrTipDialog;
	}

	/**
	 * Returns null when the row view is missing. Otherwise it tags the row with its position,
	 * which is the index MenuClickListener reads.
	 */
	private MenuItemHolder createMenuItemHolder(View rootView, int position) {
		if (rootView == null) {
			return null;
		}
		MenuItemHolder holder = new MenuItemHolder();
		holder.icon = (ImageView) rootView.findViewById(R.id.my_info_icon);
		holder.title = (TextView) rootView.findViewById(R.id.my_info_item);
		holder.extraIcon = (ImageView) rootView.findViewById(R.id.my_info_icon1);
		holder.tipLayout = rootView.findViewById(R.id.my_info_tip_llayout);
		holder.tipNum = (TextView) rootView.findViewById(R.id.my_info_tip_num);
		
		rootView.setTag(position);
		return holder;
	}
	
	/**
	 * Binds each menu row to its icon, title, click listener and, for row 1, the unread badge.
	 * Loop stops at the first missing row, leaving later rows unbound. Called from onCreateView
	 * and again after each unread refresh.
	 */
	private void setupMenuItems(View rootView) {
		
		MenuClickListener listener = new MenuClickListener();
		for(int i=0; i<menuTitles.length; i++) {
			View menuItem = rootView.findViewById(menuIds[i]);
			MenuItemHolder holder = createMenuItemHolder(menuItem, i);
			
			if(holder== null) {
				break;
			}
			switch(i){
			case 1:
				// Counts 1 to 9 use the small background, 10 to 99 use the large one, and above 99
				// the large one shows "99". Example: 150 shows "99"; 0 hides the badge.
				if(unreadCount > 0 && unreadCount < 10){
					holder.tipLayout.setVisibility(View.VISIBLE);
					holder.tipLayout.setBackgroundResource(R.drawable.my_notification_tip_snum_bg);
					holder.tipNum.setText("" + unreadCount);
				}else if(unreadCount >= 10 && unreadCount <= 99){
					holder.tipLayout.setVisibility(View.VISIBLE);
					holder.tipLayout.setBackgroundResource(R.drawable.my_notification_tip_lnum_bg);
					holder.tipNum.setText("" + unreadCount);
				}else if(unreadCount > 99){
					holder.tipLayout.setVisibility(View.VISIBLE);
					holder.tipLayout.setBackgroundResource(R.drawable.my_notification_tip_lnum_bg);
					holder.tipNum.setText("99");
				}else{
					holder.tipLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			// Row 5 keeps the icon and title from the layout.
			if(i != 5){
				holder.icon.setImageResource(menuIcons[i]);
				holder.title.setText(menuTitles[i]);
			}
			menuItem.setOnClickListener(listener);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState) {
		// Restores the camera output URI saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			iconUriText = savedInstanceState.getString("IconUri");
		}
		
		app = (MyApplication) getActivity().getApplication();
		imageLoader = ImageLoader.getInstance();
		messageDao=new MessageDao(getActivity());
		rootView = inflater.inflate(R.layout.fragment_my, null);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		remindEdit=(EditText)rootView.findViewById(R.id.editText1);
		remindButton=(Button)rootView.findViewById(R.id.button1);
		remindLabel=(TextView)rootView.findViewById(R.id.remind);
		vrToggle = (ToggleButton) rootView.findViewById(R.id.my_vr_toggleButton);
		// Without a gyroscope the click shows the tip and forces the toggle back to unchecked.
		// Otherwise it flips vrModeOn and persists the new state through setVrMode.
		vrToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!AppUtils.hasSensor(getActivity(), Sensor.TYPE_GYROSCOPE)) {
					showVrTipDialog(getActivity(),"对不起，您的设备不支持陀螺仪，无法使用魔镜模式").show();
					vrToggle.setChecked(false);
				}else{
					vrModeOn=vrModeOn?false:true;
					setVrMode(vrModeOn);
				}
				
				
			}
		}); 
		
		final SharedPreferences prefs = getActivity().getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		// The reminder value defaults to 8 when nothing is stored.
		int remind_action=prefs.getInt("remind_action", 8);
		remindText = "活动提醒的时间为："+remind_action;
		remindLabel.setText("活动提醒的时间为："+remind_action);
		// Input that does not parse as an int shows a toast and stores nothing; a valid number is
		// committed to remind_action.
		remindButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text=remindEdit.getText().toString();
				try {
					int time=Integer.parseInt(text);
					prefs.edit().putInt("remind_action", time).commit();
				} catch (Exception e) {
					AppUtils.showShortToast(getActivity(), "请输入正确的时间，谢谢！");
				}
			}
		});
		
		logoIcon = (ImageView)rootView.findViewById(R.id.my_logo_icon);
		phoneText = (TextView)rootView.findViewById(R.id.user_phone);
		loginButton = (Button)rootView.findViewById(R.id.my_login);
		settingButton = (Button)rootView.findViewById(R.id.my_setting);
		loggedInInfoLayout = (RelativeLayout)rootView.findViewById(R.id.my_user_info);
		loggedOutInfoLayout = (RelativeLayout)rootView.findViewById(R.id.my_user_info1);
		
		// Opening the login screen requires the network.
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkManager.isNetworkAvailable(app)) {
					Intent loginInt = new Intent(v.getContext(), LoginActivity.class);
					startActivity(loginInt);
				} else {
					AppUtils.showNetDisconnectedToast(getActivity());
				}
			}
		});

		// Changing the head image requires the network, since the cropped result is uploaded.
		logoIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetworkManager.isNetworkAvailable(app)) {
					AppUtils.showNetDisconnectedToast(getActivity());
					return;
				}
				createHeadImageDialog().show();
			}
		});

		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingInt = new Intent(getActivity(), SettingActivity.class);
				startActivity(settingInt);
			}
		});

		// First bind, with unreadCount still 0, so the badge starts hidden.
		setupMenuItems(rootView);
		
		IntentFilter filter = new IntentFilter();
		loginStateReceiver = new LoginStateReceiver();
		
		filter.addAction("keeshow.to.userinfo.broadcast.action");
		filter.addAction("keeshow.to.set.notifytip.broadcast.action");
		// The receiver handles these two actions until onDestroy unregisters it.
		getActivity().registerReceiver(loginStateReceiver, filter);
		
		// Measuring with UNSPECIFIED yields the logo's natural size. Example: a measured width of
		// 100 px gives headIconSize 150 and a corner radius of 75.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		logoIcon.measure(widthSpec, heightSpec);
		headIconSize = logoIcon.getMeasuredWidth() + 50;
		
		// 4097 marks VR on, matching setVrMode; the default of 4096 leaves the toggle off.
		int mode = prefs.getInt("mode_3d", 4096);
		if (mode == 4097) {
			vrToggle.setChecked(true);
			vrModeOn = true;
		}
		
		// Shows the local copy that saveHeadImage keeps: the URL ".../img/a.jpg" maps to
		// "user/a.jpg" under the data dir. With no stored URL the default logo is used.
		String userUrl = prefs.getString("user_headUrl", "");
		if (!userUrl.equals("")) {
			String filename = userUrl.substring(userUrl.lastIndexOf("/") + 1, userUrl.length());
			imageLoader.displayImage("file:///" + AppUtils.getDataDir() +
					"user/" + filename, logoIcon, 
					new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
					.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(headIconSize/2))
					.build());
		} else {
			logoIcon.setImageResource(R.drawable.my_logo);
		}
		return rootView;
	}

	
	/**
	 * Views of one menu row; a new holder is built on every bind and not kept.
	 */
	public class MenuItemHolder{
		public ImageView icon;
		public TextView title;
		public ImageView extraIcon;
		public TextView tipNum;
		public View tipLayout;
	}
	
	/**
	 * Indices 0 to 2 need the network. Indices 0 to 3 open LoginActivity when logged out, with
	 * login_transfor set to 0, 1, 2 and 5 respectively. Indices 4 and 6 always open their screens,
	 * and 5 toggles VR mode the same way the toggle button does.
	 */
	private class MenuClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Only rows tagged by createMenuItemHolder carry an index; untagged views are ignored.
			if (v.getTag() != null) {
				int index = (Integer) v.getTag();
				if (!NetworkManager.isNetworkAvailable(app) && 
						(index == 0 || index == 1 || index == 2)) {
					
					AppUtils.showNetDisconnectedToast(getActivity());
					return;
				}
				switch (index) {
				case 0:
					if (isLogined) {
						Intent userActivity = new Intent(getActivity(), MyActionActivity.class);
						startActivity(userActivity);
					} else {
						Intent userActivity = new Intent(getActivity(), LoginActivity.class);
						userActivity.putExtra("login_transfor", 0);
						startActivity(userActivity);
					}
					break;
				case 1:
					if (isLogined) {
						Intent userActivity = new Intent(getActivity(), MyNotifyActivity.class);
						startActivity(userActivity);
					} else {
						Intent userActivity = new Intent(getActivity(), LoginActivity.class);
						userActivity.putExtra("login_transfor", 1);
						startActivity(userActivity);
					}
					break;
				case 2:
					if (isLogined) {
						Intent userActivity = new Intent(getActivity(), MyCollectionActivity.class);
						startActivity(userActivity);
					} else {
						Intent userActivity = new Intent(getActivity(), LoginActivity.class);
						userActivity.putExtra("login_transfor", 2);
						startActivity(userActivity);
					}
					break;
				case 3:
					if (isLogined) {
						Intent userActivity = new Intent(getActivity(), MyDecorateActivity.class);
						startActivity(userActivity);
					} else {
						Intent userActivity = new Intent(getActivity(), LoginActivity.class);
						userActivity.putExtra("login_transfor", 5);
						startActivity(userActivity);
					}
					break;
				case 4:
					Intent cacheActivity = new Intent(getActivity(), MyCacheActivity.class);
					startActivity(cacheActivity);
					break;
				case 5:
					if (!AppUtils.hasSensor(getActivity(), Sensor.TYPE_GYROSCOPE)) {
						showVrTipDialog(getActivity(),"对不起，您的设备不支持陀螺仪，无法使用魔镜模式").show();
						
						break;
					}else{
						vrModeOn = !vrModeOn;
						setVrMode(vrModeOn);
					}
					break;
				case 6:
					Intent feedbackActivity = new Intent(getActivity(), MyFeedbackActivity.class);
					startActivity(feedbackActivity);
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * Writes the bitmap into the data dir's "user" folder, named after the URL's last path
	 * segment, then deletes every other file in that folder so only the current head image stays.
	 * Any exception is swallowed.
	 */
	private void saveHeadImage(String url, Bitmap bitmap) {
		try {
			String path = AppUtils.getDataDir() + "user";
			String name = url.substring(url.lastIndexOf("/") + 1, url.length());

			AppUtils.savePreviewBitmap(path, name, bitmap);

			File f = new File(path);
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].getName().equals(name)) {
					files[i].delete();
				}
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * When NetworkManager.requestCode is 9996, the action is ignored: the receiver shows the
	 * logout confirm dialog and switches the header to the logged-out layout, without changing
	 * isLogined. Otherwise it handles the unread-tip and user-info actions.
	 */
	private class LoginStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(NetworkManager.requestCode == 9996){
				final ConfirmDialog confirmDialog = AppUtils.createLogoutDialog(getActivity());
				confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					
					@Override
					public void onConfirm() {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						confirmDialog.dismiss();
					}
					
					@Override
					public void onCancel() {
						confirmDialog.dismiss();
					}
				});
				confirmDialog.show();
				loggedInInfoLayout.setVisibility(View.GONE);
				loggedOutInfoLayout.setVisibility(View.VISIBLE);
			}else{
				if("keeshow.to.set.notifytip.broadcast.action".equals(intent.getAction())){
					refreshUnreadMessages();
				}
				if ("keeshow.to.userinfo.broadcast.action".equals(intent.getAction())) {
					// A false or missing result falls back to showing the cached local head image.
					boolean result = intent.getBooleanExtra("result", false);
					
					SharedPreferences prefs = getActivity().getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		
					if (result) {
						userInfo = app.userInfo;
						if (userInfo != null) {
							SharedPreferences.Editor edit = prefs.edit();
							int loginSource = prefs.getInt("login_sorce", -1);
			
							final String headUrl = userInfo.getHeadImgUrl();
							String phone = userInfo.getUsername();
							String weiboName = userInfo.getMobile();
							String qqName = userInfo.getEmail();
			
							// A remote head image is shown rounded and, once loaded, saved locally
							// so onCreateView can show it later. Its URL is stored as
							// user_headUrl.
							if (headUrl != null && !headUrl.equals("")) {
								imageLoader.displayImage(headUrl, logoIcon, 
										new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
										.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(headIconSize/2))
										.build(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener(){
			
											@Override
											public void onLoadingStarted(String imageUri, View view) {
												
											}
			
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												saveHeadImage(headUrl ,loadedImage);
											}
			
											@Override
											public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
												
											}
			
											@Override
											public void onLoadingCancelled(String imageUri, View view) {
												
											}
									
								});
								edit.putString("user_headUrl", headUrl);
							} else {
								// Login source 3 keeps whatever image is already shown; other
								// sources reset to the default logo.
								if (loginSource != 3) {
									logoIcon.setImageResource(R.drawable.my_logo);
									
								}
							}
			
							// Shows the first non-empty value among username, mobile and email,
							// and stores it as user_name, which onResume displays.
							if(!phone.equals("")){
								phoneText.setText(phone);
								edit.putString("user_name", phone);
							} else if (!weiboName.equals("")) {
								phoneText.setText(weiboName);
								edit.putString("user_name", weiboName);
							} else if (!qqName.equals("")) {
								phoneText.setText(qqName);
								edit.putString("user_name", qqName);
							}
			
							edit.commit();
							
						}
					} else {
						
						// An empty stored URL gives an empty filename, so the loader points at the
						// "user" folder itself; any exception is only printed.
						try {
							String userurl = prefs.getString("user_headUrl", "");
							
							String filename = userurl.substring(userurl.lastIndexOf("/") + 1, userurl.length());
							
							imageLoader.displayImage("file:///" + AppUtils.getDataDir() +
									"user/" + filename, logoIcon, 
									new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
									.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(headIconSize/2))
									.build());
						} catch (Exception e) {
							e.printStackTrace();
						}
			
					}
			
				
				}
			}

		}
	}
	
	/**
	 * Chains the image steps: 0 (camera) and 1 (gallery) each start a crop, and 2 (crop) writes
	 * the bitmap to cacheDir/my_icon.jpg and uploads it. Any result other than RESULT_OK ends the
	 * chain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case 0:
			Uri captureUri = Uri.parse(iconUriText);
			if (null != captureUri) {
				startCrop(captureUri);
			}

			break;
		case 1:
			if (data != null) {

				Uri imageUri = data.getData();
				startCrop(imageUri);
			}
			break;
		case 2:
			if (data != null) {
				Bundle extras = data.getExtras();
				// The crop intent asks for return-data, so the cropped bitmap arrives in the
				// "data" extra rather than as a file.
				Bitmap bitmap = (Bitmap) extras.getParcelable("data");

				FileOutputStream outputStream = null;
				if (bitmap != null) {
					// Creates the cache folder before writing, because FileOutputStream does not
					// create missing parent directories.
					File cacheFolder = new File(PageTitles.cacheDir);
					if (!cacheFolder.exists()) {
						cacheFolder.mkdirs();
					}
					try {
						outputStream = new FileOutputStream(PageTitles.cacheDir + "/my_icon.jpg");
						// JPEG at quality 100; uploadHeadImage then reads this same file path.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						
						
						uploadHeadImage();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							bitmap.recycle();
							outputStream.flush();
							outputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}

	protected void startCrop(Uri source) {
		Intent cropIntent = buildCropIntent(source);
		startActivityForResult(cropIntent, 2);
	}

	/**
	 * Requests a 1:1 crop whose output width and height are both headIconSize (e.g. 150x150) and
	 * whose result is returned inline as a bitmap.
	 */
	public Intent buildCropIntent(Uri source) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(source, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", headIconSize);
		cropIntent.putExtra("outputY", headIconSize);

		cropIntent.putExtra("return-data", true);
		return cropIntent;
	}
	
	// Tells the main screen whether to show the tip on the tab icon at index 4
	private void sendIconTipBroadcast(boolean showTip) {
		Intent intent = new Intent("keeshow.to.set.icontip.broadcast.action");
		intent.putExtra("main_icon_index", 4);
		intent.putExtra("main_icon_flag", showTip);
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * Persists mode_3d as 4097 (on) or 4096 (off), mirrors it into app.mode3d, and syncs the
	 * toggle and the vrModeOn field. The tip dialog appears only when switching on from 4096, so a
	 * repeated "on" call does not show it again.
	 */
	private void setVrMode(boolean vrModeOn) {
		// vrModeOn true 为 VR模式打开
		if(vrModeOn){
			if (app.mode3d == 4096) {
				showVrTipDialog(getActivity(), "您已开启VR虚拟现实体验模式，请戴上暴风魔镜进行体验。").show();
			}

			SharedPreferences.Editor edit = getActivity().getSharedPreferences("keeconfig", Context.MODE_PRIVATE).edit();
			edit.putInt("mode_3d", 4097);
			edit.commit();
			app.mode3d = 4097;
			vrToggle.setChecked(true);
		}else{
			SharedPreferences.Editor edit = getActivity().getSharedPreferences("keeconfig", Context.MODE_PRIVATE).edit();
			edit.putInt("mode_3d", 4096);
			edit.commit();
			app.mode3d = 4096;
			vrToggle.setChecked(false);
		}
		// The parameter shadows the field, so this line is what updates the fragment's state.
		this.vrModeOn = vrModeOn;
		
	}
	
	/**
	 * Records visibility for refreshUnreadMessages; becoming visible while logged in also
	 * broadcasts a request for fresh user info.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			isUserVisible = true;
			if (isLogined) {
				Intent intent = new Intent("keeshow.get.userinfo.broadcast.action");
				getActivity().sendBroadcast(intent);
			}
			
		} else {
			isUserVisible = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera URI text is stored so request 0 can still find its file after recreation.
		if (iconUriText != null) {
			outState.putString("IconUri", iconUriText);
		}
	}
	
	/**
	 * Reads isLogined before anything else uses it, picks the matching header layout and shows the
	 * stored user_name. When logged in, it also broadcasts a request for fresh user info.
	 */
	@Override
	public void onResume() {
		final SharedPreferences prefs = getActivity().getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
		isLogined = prefs.getBoolean("isLogined", false);
		if (isLogined) {
			loggedInInfoLayout.setVisibility(View.VISIBLE);
			loggedOutInfoLayout.setVisibility(View.GONE);
			String showName = prefs.getString("user_name", "");
			phoneText.setText(showName);
			
			Intent intent = new Intent("keeshow.get.userinfo.broadcast.action");
			getActivity().sendBroadcast(intent);
		} else {
			loggedInInfoLayout.setVisibility(View.GONE);
			loggedOutInfoLayout.setVisibility(View.VISIBLE);
		}
		
		super.onResume();
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(loginStateReceiver);
		super.onDestroy();
	}
	
}
