/*
 * Shows the signed-in user's saved design combinations in a list, with multi-select deletion and a
 * per-row button that downloads or reuses a custom scene file. Each load asks the server first; a
 * successful reply is written to the DECORATE_LIST file, which is read back when a request fails
 * before any data has been shown. decorateList is the single list the adapter draws from, and
 * selectedList holds entries picked in select mode; deletion and the row views both read it.
 * onCreate must run initViews after setContentView, and onResume reloads every time the screen
 * returns.
 */
package com.velterix.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.DesignSolution;
import com.velterix.network.NetworkManager;
import com.velterix.network.http.HttpRequest;
import com.velterix.network.http.RequestManager;
import com.velterix.network.http.ResponseCallback;
import com.velterix.second.tab.DesignGoodsListActivity;
import com.velterix.view.sliding.PullToRefreshView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click, retry and pull-to-refresh callbacks all come back to this activity, which routes them to
 * loadFromNetwork or to the selection and deletion methods.
 */
public class MyDecorateActivity extends BaseActivity implements
		View.OnClickListener, LoadingView.OnRetryListener, PullToRefreshView.HeaderRefreshListener {

	private LayoutInflater inflater;
	
	private ImageButton backButton;
	
	private TextView cancelView;
	
	private Button selectAllButton;
	
	private ImageButton editButton;
	
	private Button deleteAllButton;
	
	private PullToRefreshView refreshView;
	
	private View selectLayout;
	
	private ListView listView;
	
	/**
	 * Holds the same list instance as decorateList, so loads clear and refill that list in place
	 * instead of replacing it.
	 */
	private DecorateAdapter adapter;
	
	private ArrayList<JSONObject> decorateList;
	/**
	 * Entries are the same JSONObject instances that decorateList holds, so the adapter's contains
	 * checks are made against the rows currently shown.
	 */
	private ArrayList<JSONObject> selectedList;
	
	private LoadingView loadingHelper;
	private View loadingView;
	
	private MyApplication app;
	/**
	 * Mirrors the adapter's own selectMode; setSelectMode updates both.
	 */
	private boolean selectMode = false;
	private Dialog loadingDialog;
	private ImageLoader imageLoader;
	
	/**
	 * Stays true until a network load with status 0 or a readable cache load. A network failure
	 * falls back to the cache only while it is true, so a failure after data is shown keeps the
	 * current list.
	 */
	private boolean needsReload = true;
	
	private final String suffix = "(我的搭配)";
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The base gets a
	 * trailing separator, so base "/a/scenes" admits "/a/scenes/12/x" but not "/a/scenes2/x", and
	 * the base itself is not inside. An IOException counts as outside, and callers then skip the
	 * item.
	 */
	private boolean isWithin(File base, File file){
		try{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Any missing key throws inside the try, and the method returns null; the experience click
	 * then does nothing. The custom name, "custom_" plus the tw4 name, is the base of the local
	 * .wnw file name.
	 */
	private DesignSolution parseSolution(JSONObject item){
		DesignSolution solution = null;
		try{
			solution = new DesignSolution();
			solution.setCustomName("custom_"+item.getString("design_solution_tw4_name"));
			solution.setSolutionNo(item.getString("design_solution_no"));
			solution.setTw4(item.getString("design_solution_tw4"));
			solution.setTitle(item.getString("design_solution_title")+suffix);
			solution.setTw4Url(item.getString("tw4"));
			solution.setImageUrl(item.getString("design_solution_major_thumb"));
		}catch(Exception e){
			solution = null;
			e.printStackTrace();
		}
		return solution;
	}
	
	/**
	 * Reads the whole stream into one string, joining lines without separators, which JSON text
	 * tolerates. Returns null for a null stream, a missing "matchs" key or any read or parse
	 * error. Otherwise it returns a list, possibly empty.
	 */
	private ArrayList<JSONObject> parseMatches(InputStream stream){
		ArrayList<JSONObject> result = null;
		if(stream != null){
			try{
				String content = "";
				InputStreamReader reader = new InputStreamReader(stream);
				BufferedReader br = new BufferedReader(reader);
				String line;
				while((line = br.readLine())!=null){
					content += line;
				}
				stream.close();
				JSONObject jsonObj = new JSONObject(content);
				if(jsonObj.has("matchs")){
					ArrayList<JSONObject> matches = new ArrayList<JSONObject>();
					JSONArray matchArray = jsonObj.getJSONArray("matchs");
					for(int i=0;i<matchArray.length();i++){
						// Uses the same filter as loadFromNetwork, so the cached list and the live
						// list show the same rows.
						if(matchArray.getJSONObject(i).getString("design_solution_tw4_name").equals("") || 
								matchArray.getJSONObject(i).getString("design_solution_tw4_name").equals("null"))
							continue;
						matches.add(matchArray.getJSONObject(i));
					}
					result = matches;
				}
			}catch(Exception e){
				
			}
		}
		
		return result;
	}
	
	/**
	 * Uses findViewById, so it must run after setContentView. The lists are created before the
	 * adapter so that it receives the shared decorateList instance.
	 */
	private void initViews(){
		decorateList = new ArrayList<JSONObject>();
		selectedList = new ArrayList<JSONObject>();
		
		backButton = (ImageButton)findViewById(R.id.my_decorate_back);
		cancelView = (TextView)findViewById(R.id.my_decorate_cancel);
		selectAllButton = (Button)findViewById(R.id.my_decorate_selected_all);
		editButton = (ImageButton)findViewById(R.id.my_decorate_edit);
		deleteAllButton = (Button)findViewById(R.id.my_decorate_delete_all);
		refreshView = (PullToRefreshView)findViewById(R.id.my_decorate_pull_refresh_view);
		selectLayout = findViewById(R.id.my_decorate_select_llayout);
		listView = (ListView)findViewById(R.id.my_decorate_listView);
		loadingView = findViewById(R.id.my_decorate_loading_view);
		
		loadingHelper = new LoadingView(loadingView);
		
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		loadingHelper.setRetryListener(this);
		
		adapter = new DecorateAdapter(this, decorateList);
		listView.setAdapter(adapter);
		
		// Dismissing the dialog also cancels the request tagged Request_downDecorateTw4, so
		// closing it by any route stops an unfinished download.
		loadingDialog = new Dialog(this,R.style.FullHeightDialog){
			public void dismiss() {
				super.dismiss();
				RequestManager.getInstance().cancel("Request_downDecorateTw4");
			}
		};
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog_view);
		loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shows the blocking dialog, fetches the scene bytes from the solution's tw4 url and writes
	 * them to solutionFile. It then caches the thumbnail through AppUtils.cacheSceneThumbnail. The
	 * success, error and failure paths each dismiss the dialog.
	 */
	private void downloadSolution(final DesignSolution solution,final File solutionFile){
		loadingDialog.show();
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.DOWN_GET);
		request.setUrl(solution.getTw4Url());
		request.setTag("Request_downDecorateTw4");
		RequestManager.getInstance().send(request, new ResponseCallback<byte[]>() {
			
			@Override
			public void onSuccess(byte[] response) {
				try{
					InputStream is = new ByteArrayInputStream(response);
					FileOutputStream fos = null;
					int len = 0;
					byte[] buffer = new byte[1024];
					// If the file already exists, the downloaded bytes are dropped and the
					// existing file is kept; the thumbnail step still runs.
					if(!solutionFile.exists()){
						solutionFile.createNewFile();
						fos = new FileOutputStream(solutionFile);
						// Copies in chunks of up to 1024 bytes until read returns -1.
						while((len = is.read(buffer))!=-1){
							fos.write(buffer, 0, len);
						}
						fos.flush();
						fos.close();
					}
					
					AppUtils.cacheSceneThumbnail(MyDecorateActivity.this, solution, imageLoader);
					loadingDialog.dismiss();
				}catch(Exception e){
					e.printStackTrace();
					loadingDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(String message) {
				AppUtils.showShortToast(MyDecorateActivity.this, "下载失败");
				loadingDialog.dismiss();
			}
		});
	}
	
	
	/**
	 * selectedList is not cleared here, so picks made before cancelling are still marked the next
	 * time select mode opens. The adapter's flag is set last; rows pick it up when the list lays
	 * out again.
	 */
	private void setSelectMode(boolean mode){
		selectAllButton.setText("全选");
		if(adapter !=null){
			if(mode){
				selectMode = true;
				adapter.notifyDataSetChanged();
				editButton.setVisibility(View.GONE);
				cancelView.setVisibility(View.VISIBLE);
				selectLayout.setVisibility(View.VISIBLE);
			}else{
				selectMode = false;
				adapter.notifyDataSetChanged();
				cancelView.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				selectLayout.setVisibility(View.GONE);
			}
			adapter.setSelectMode(mode);
		}
	}
	
	/**
	 * Reads uid and token from the keeconfig preferences, defaulting to -1 and an empty string.
	 * Tagging the request with this activity lets onDestroy cancel it.
	 */
	private void loadFromNetwork(){
		SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
		int uid = sp.getInt("uid", -1);
		String token = sp.getString("token", "");
		
		String url = MyApplication.bossUrl+"userMatchDesignList?"+AppUtils.getRequestParams()+"&uid="+uid+"&token="+token+"&type=2";
		
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(url);
		request.setTag(this);
		RequestManager.getInstance().send(request, new ResponseCallback<String>() {
			
			@Override
			public void onSuccess(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					ArrayList<JSONObject> results = new ArrayList<JSONObject>();
					// A non-numeric status makes parseInt throw; the catch below swallows it after
					// the header has already been reset.
					if(!jsonObj.getString("status").equals("0")){
						refreshView.resetHeader();
						// Status 9996 opens the login dialog. Any other non-zero status shows the
						// server message, or a fixed fallback text, in the loading overlay.
						if(Integer.parseInt(jsonObj.getString("status")) == 9996){
							showLoginDialog();
						}else{
							String message = "数据解析错误";
							if(jsonObj.has("message")){
								message = jsonObj.getString("message");
							}
							loadingHelper.showNoDataMessage(message);
							loadingHelper.setVisible(true);
						}
					}else{
						
						InputStream stream = new ByteArrayInputStream(response.getBytes());
						// The raw reply is cached before filtering, so loadFromCache applies the
						// same filter again through parseMatches.
						AppUtils.saveStreamToFile(stream, AppUtils.getDataDir(), "DECORATE_LIST", false);
						
						String matchStr = jsonObj.getString("matchs");
						// A JSON null under "matchs" reads back through getString as the text
						// "null", which leaves results empty.
						if(!matchStr.equals("null")){
							JSONArray matchArray = new JSONArray(matchStr);
							for(int i=0;i<matchArray.length();i++){
								if(matchArray.getJSONObject(i).getString("design_solution_tw4_name").equals("") || 
									matchArray.getJSONObject(i).getString("design_solution_tw4_name").equals("null"))
									continue;
								results.add(matchArray.getJSONObject(i));
							}
						}
						decorateList.clear();
						decorateList.addAll(results);
						adapter.notifyDataSetChanged();
						refreshView.onRefreshComplete("更新于:"+new Date().toLocaleString());
						
						// An empty result still counts as a successful load: the overlay shows the
						// no-data message, and needsReload is cleared.
						if(decorateList.size() == 0){
							loadingHelper.setVisible(true);
							loadingHelper.showNoDataMessage("您还没有保存搭配场景");
						}else{
							loadingHelper.setVisible(false);
						}
						
						needsReload = false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(String message) {
				// The disconnect toast appears only when the overlay is hidden, so a failure does
				// not toast over an overlay that is already showing.
				if(!loadingHelper.isVisible())
					AppUtils.showNetDisconnectedToast(app);
				refreshView.resetHeader();
				if(needsReload)
					loadFromCache();
			}
		});
	}
	
	/**
	 * A missing or unparsable cache file shows the failed state and leaves needsReload true. An
	 * empty but readable list also shows the failed state but clears needsReload.
	 */
	private void loadFromCache(){
		String filePath = AppUtils.getDataDir() +"DECORATE_LIST";
		File cacheFile = new File(filePath);
		if(!cacheFile.exists()){
			loadingHelper.showFailed();
			loadingHelper.setVisible(true);
		}else{
			try {
				InputStream stream = new FileInputStream(cacheFile);
				ArrayList<JSONObject> matches = parseMatches(stream);
				if(matches == null){
					loadingHelper.showFailed();
					loadingHelper.setVisible(true);
					return;
				}else{
					decorateList.clear();
					decorateList.addAll(matches);
					adapter.notifyDataSetChanged();
					if(decorateList.size() == 0){
						loadingHelper.setVisible(true);
						loadingHelper.showFailed();
					}else{
						loadingHelper.setVisible(false);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			needsReload = false;
		}
	}
	
	/**
	 * Selects every shown row when fewer than all are selected; otherwise it clears the selection.
	 * With 3 rows, 1 selected becomes 3, and 3 of 3 becomes 0; the button label flips to match.
	 */
	private void toggleSelectAll(){
		if(adapter != null){
			if(selectedList.size()<decorateList.size()){
				selectedList.clear();
				selectedList.addAll(decorateList);
				selectAllButton.setText("取消选择");
				adapter.notifyDataSetChanged();
			}else{
				selectedList.clear();
				selectAllButton.setText("全选");
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Leaves select mode right after sending the request. selectedList is cleared only in the
	 * callbacks, because the success handler still reads it to remove scene folders.
	 */
	private void deleteSelected(){
		if(adapter != null){
			requestDeleteSelected();
			setSelectMode(false);
		}
	}
	
	private void requestDeleteSelected(){
		SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
		int uid = sp.getInt("uid", -1);
		String token = sp.getString("token", "");
		
		String solutionIds = "";
		// Joins the selected ids with underscores, so ids 5, 8 and 13 give "5_8_13". If any entry
		// lacks an id, the whole id string falls back to empty.
		StringBuilder sb = new StringBuilder();
		try{
			for(int i=0;i<selectedList.size();i++){
				sb.append(selectedList.get(i).get("id"));
				if(i<selectedList.size()-1)
					sb.append("_");
			}
			solutionIds = sb.toString();
		}catch(Exception e){
			solutionIds = "";
			e.printStackTrace();
		}
		
		String url = MyApplication.bossUrl+"deleteUserMatchDesign?"+AppUtils.getRequestParams()+"&uid="+uid+
				"&token="+token+"&type=2&match_id="+solutionIds;
		
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setTag(this);
		request.setUrl(url);
		
		RequestManager.getInstance().send(request, new ResponseCallback<String>() {
			
			@Override
			public void onSuccess(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					if(jsonObj.has("status")){
						int status = Integer.parseInt(jsonObj.getString("status"));
						String message = jsonObj.getString("message");
						if(status == 0){
							AppUtils.showShortToast(app, message);
							// The reload only replaces decorateList, so the loop below still sees
							// the entries that were deleted.
							loadFromNetwork();
							
							for(int i=0;i<selectedList.size();i++){
								JSONObject item = selectedList.get(i);
								File solutionDir = new File(AppUtils.getScenesDir()+item.getString("design_solution_no"));
								// Skips any solution number whose folder would resolve outside the
								// scenes directory.
								if(!isWithin(new File(AppUtils.getScenesDir()), solutionDir))
									continue;
								
								// Remove the solution folder only if it holds just the custom scene
								if(solutionDir.exists()){
									File customScene = new File(AppUtils.getScenesDir()+item.getString("design_solution_no")+"/"+"custom_"+item.getString("design_solution_tw4_name")+".wnw");
									File originScene = new File(AppUtils.getScenesDir()+item.getString("design_solution_no")+"/"+item.getString("design_solution_tw4_name")+".wnw");
									if(customScene.exists() && !originScene.exists()){
										AppUtils.deleteRecursive(solutionDir);
									}
								}
							}
						}else{
							if(status == 9996){
								showLoginDialog();
								// Returning here skips the clear below; the login dialog finishes
								// the activity on either choice.
								return;	
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Runs after status 0, after any other non-9996 status and after a parse error.
				selectedList.clear();
			}
			
			@Override
			public void onFailure(String message) {
				AppUtils.showShortToast(app, "删除失败，请检测网络重试!");
				selectedList.clear();
			}
		});
	}
	
	/**
	 * Caches a row's child views and is stored as the row view's tag, so each recycled row is
	 * looked up only once.
	 */
	public class ViewHolder{
		private ImageView thumbView;
		private TextView titleView;
		private TextView roomSizeView;
		private ImageView experienceButton;
		private View checkboxView;
		private ImageView checkIcon;
		private ImageView goodsButton;
	}
	
	/**
	 * Draws from the activity's decorateList and reads and changes the activity's selectedList
	 * directly.
	 */
	private class DecorateAdapter extends BaseAdapter{
		
		private Context context;
		private boolean selectMode = false;
		private ArrayList<JSONObject> items;
		
		public DecorateAdapter(Context context,ArrayList<JSONObject> items){
			this.context = context;
			this.items = items;
		}
		
		/**
		 * Flips the row's membership in selectedList; callers refresh the list afterwards.
		 */
		public void toggleItem(int position){
			if(selectedList.contains(items.get(position))){
				selectedList.remove(items.get(position));
			}else{
				selectedList.add(items.get(position));
			}
		}
		
		public void setSelectMode(boolean selectMode){
			this.selectMode = selectMode;
		}
		
		@Override
		public int getCount() {
			return items!=null?items.size():0;
		}

		@Override
		public Object getItem(int position) {
			return items!=null?items.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.homepage_listview_item, null);
				holder.thumbView = (ImageView)convertView.findViewById(R.id.homepage_listview_item_design_image);
				holder.titleView = (TextView)convertView.findViewById(R.id.homepage_listview_item_design_title);
				holder.roomSizeView = (TextView)convertView.findViewById(R.id.homepage_listview_item_design_roomsize);
				holder.experienceButton = (ImageView)convertView.findViewById(R.id.homepage_experence_btn);
				holder.checkboxView = convertView.findViewById(R.id.homepage_checkbox_view);
				holder.checkIcon = (ImageView)convertView.findViewById(R.id.homepage_check_icon);
				holder.goodsButton = (ImageView)convertView.findViewById(R.id.homepage_listview_item_design_goodslist);
				holder.goodsButton.setVisibility(View.VISIBLE);
				
				View layout = convertView.findViewById(R.id.content_view);
				int shortSide = MyApplication.screenShortSide;
				// The row content is as wide as the screen's short side, with height derived from
				// it; a short side of 720 gives a height of about 513.
				AppUtils.setViewSize(layout, shortSide, (int)(shortSide/1.4025974f));
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The experience button drawable depends on app.mode3d; the value 4097 picks the vr
			// selector.
			if(app.mode3d == 4097){
				holder.experienceButton.setImageResource(R.drawable.homepage_experence_vr_button_selector);
			}else{
				holder.experienceButton.setImageResource(R.drawable.homepage_experence_button_selector);
			}
			
			
			// In select mode the action buttons are made INVISIBLE, not GONE, so the row keeps its
			// layout while the check box is shown.
			if(selectMode){
				holder.checkboxView.setVisibility(View.VISIBLE);
				if(selectedList.contains(items.get(position)))
					holder.checkIcon.setVisibility(View.VISIBLE);
				else
					holder.checkIcon.setVisibility(View.GONE);
				holder.experienceButton.setVisibility(View.INVISIBLE);
				holder.goodsButton.setVisibility(View.INVISIBLE);
			}else{
				holder.checkboxView.setVisibility(View.GONE);
				holder.experienceButton.setVisibility(View.VISIBLE);
				holder.goodsButton.setVisibility(View.VISIBLE);
			}
			
			try{
				final JSONObject item = items.get(position);
				if(item!=null){
					String thumbUrl = item.getString("design_solution_major_thumb");
					imageLoader.displayImage(thumbUrl, holder.thumbView, MyApplication.displayOptions);
					
					
					
					holder.titleView.setText(item.getString("design_solution_title").trim()+suffix);
					String insideArea = AppUtils.formatTwoDecimals(item.getString("actual_inside_area"));
					// A building_name of the literal text "null" is left out of the subtitle; the
					// area is formatted by AppUtils.formatTwoDecimals and followed by m².
					if(item.getString("building_name").equals("null")){
						holder.roomSizeView.setText(item.getString("house_type_name")+" · "+item.getString("plate_type")+" · "+insideArea+"m\u00B2");
					}else{
						holder.roomSizeView.setText(item.getString("building_name")+item.getString("house_type_name")+" · "+item.getString("plate_type")+" · "+insideArea+"m\u00B2");
					}
					
					
					// Checks that both the solution folder and its custom .wnw file stay inside
					// the scenes directory, and creates the folder if it is absent. With no
					// network and no local file it only shows a toast. Otherwise it compares the
					// tw4 url against the last one stored for this solution, then downloads the
					// file or goes straight to thumbnail caching.
					holder.experienceButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final DesignSolution solution = parseSolution(item);
							if(solution != null){
								
								String solutionDirPath = AppUtils.getScenesDir()+solution.getSolutionNo();
								File solutionDir = new File(solutionDirPath);
								if(!isWithin(new File(AppUtils.getScenesDir()), solutionDir)
										|| !isWithin(solutionDir, new File(solutionDirPath+"/"+solution.getCustomName()+".wnw"))){
									return;
								}
								if(!solutionDir.exists()){
									AppUtils.initAppDirs();
									solutionDir.mkdir();
								}
								
								File wnwFile = new File(AppUtils.getScenesDir()+solution.getSolutionNo()+"/"+solution.getCustomName()+".wnw");
								if(!NetworkManager.isNetworkAvailable(app) && !wnwFile.exists()){
									AppUtils.showShortToast(getApplicationContext(), "无网络，您未下载过，请检查网络后下载");
								}else{
									SharedPreferences sp = getSharedPreferences("keeconfig", MODE_PRIVATE);
									String tw4Url = sp.getString("mydecorate_tw4url_" + solution.getSolutionNo(), "");
									// A changed scene url invalidates the custom scene files downloaded before
									if(!tw4Url.equals(solution.getTw4Url())){
										File directory = new File(AppUtils.getScenesDir()+solution.getSolutionNo());
										if(directory.exists()){
											File[] fileArray = directory.listFiles();
											for(int i=0;i<fileArray.length;i++){
												// Deletes every plain file whose name contains
												// "custom_" anywhere, not only as a prefix.
												if(fileArray[i].isFile()&&fileArray[i].getName().indexOf("custom_")!=-1){
													fileArray[i].delete();
												}
											}
											// The new url is stored only when the folder exists,
											// so the check repeats on the next click if it does
											// not.
											SharedPreferences.Editor spEditor = sp.edit();
											spEditor.putString("mydecorate_tw4url_" + solution.getSolutionNo(), solution.getTw4Url());
											spEditor.commit();
										}
									}
									wnwFile = new File(AppUtils.getScenesDir()+solution.getSolutionNo()+"/"+solution.getCustomName()+".wnw");
									// A file deleted above because the url changed is downloaded
									// again here.
									if(!wnwFile.exists()){
										downloadSolution(solution, wnwFile);
									}else{
										AppUtils.cacheSceneThumbnail(MyDecorateActivity.this, solution, imageLoader);
									}
								}
							}
						}
					});
					
					holder.goodsButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								String designSolutionNo = item.getString("design_solution_no");
								Intent intent = new Intent(MyDecorateActivity.this, DesignGoodsListActivity.class);
								intent.putExtra("design_solution_no", designSolutionNo);
								startActivity(intent);
							}catch(Exception e){
								
							}
						}
					});
					
					// Acts only in select mode: toggles the row, then sets the button label from
					// the counts. Picking the 4th of 4 rows shows the cancel label, and any count
					// below that shows select-all.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(selectMode){
								adapter.toggleItem(position);
								adapter.notifyDataSetChanged();
								if(selectedList.size() == items.size()){
									selectAllButton.setText("取消选择");
								}else{
									selectAllButton.setText("全选");
								}
							}
						}
					});
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	}

	@Override
	public void onRefresh(PullToRefreshView view) {
		loadFromNetwork();
	}

	/**
	 * Deletion needs a non-empty selection, then a confirmation, then a network check before
	 * deleteSelected runs; every branch of the confirm dialog dismisses it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_decorate_back:
			finish();
			break;
		case R.id.my_decorate_edit:
			setSelectMode(true);
			break;
		case R.id.my_decorate_cancel:
			setSelectMode(false);
			break;
		case R.id.my_decorate_selected_all:
			toggleSelectAll();
			break;
		case R.id.my_decorate_delete_all:
			if(selectedList.size()==0){
				AppUtils.showShortToast(this, "请您选中删除选项");
				break;
			}
			final ConfirmDialog dialog = new ConfirmDialog(MyDecorateActivity.this, R.style.FullHeightDialog, R.string.delete_notify);
			dialog.show();
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm() {
					if(!NetworkManager.isNetworkAvailable(app)){
						AppUtils.showShortToast(app, "无网络，请检测网络重试!");
						dialog.dismiss();
					}else{
						deleteSelected();
						dialog.dismiss();
					}
				}
				
				@Override
				public void onCancel() {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	/**
	 * inflater, app and imageLoader are set before any row is drawn, because the adapter reads
	 * them in getView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		app = (MyApplication)getApplication();
		
		imageLoader = ImageLoader.getInstance();
		
		setContentView(R.layout.activity_my_decorate);
		initViews();
	}
	
	/**
	 * Cancels the requests tagged with this activity, which are the list load and the delete. The
	 * download uses a string tag and is stopped only through the dialog's dismiss.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestManager.getInstance().cancel(this);
	}

	/**
	 * Reloads on every return to the screen, including the first start, so changes made elsewhere
	 * appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadFromNetwork();
	}

	/**
	 * Called by the loading overlay's retry control; it repeats the network load.
	 */
	@Override
	public void setButtonClick(View view) {
		loadFromNetwork();
	}
	
	/**
	 * Both choices finish this activity; confirming opens LoginActivity first.
	 */
	private void showLoginDialog(){
		final ConfirmDialog dialog = AppUtils.createLogoutDialog(this);
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			
			@Override
			public void onConfirm() {
				Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
				startActivity(loginIntent);
				dialog.dismiss();
				finish();
			}
			
			@Override
			public void onCancel() {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

}
