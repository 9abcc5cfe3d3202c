/*
 * Lists the scenes cached under the app's scenes directory as a selectable list, shows the size of
 * one extra cache directory, and deletes whatever the user selects. Scanning and deleting run as
 * Runnables on a HandlerThread. Each ends by sending a message to a main-thread Handler, which
 * updates the views and the selection state. The worker fills cacheEntries and sizeEntries, and on
 * load-done the UI copies cacheEntries into scenes, the list the adapter shows and also prunes.
 * Scene selection lives in selectedScenes, and the extra cache's selection in selectedFiles plus
 * the selectAll flag. Clicks other than back are ignored while loading is true, and each delete
 * posts a rescan after it.
 */
package com.velterix.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velterix.common.BaseActivity;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.DesignSolution;
import com.velterix.parser.FileSizeUtils;
import com.velterix.parser.XmlListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MyCacheActivity extends BaseActivity implements OnClickListener {

	/**
	 * Scene maps the user has ticked. They are the same map objects held in scenes, but matching
	 * is done by directory name, not identity.
	 */
	private ArrayList<Map<String, Object>> selectedScenes;
	/**
	 * Entries from sizeEntries chosen through the extra-cache toggle; deleteSelected deletes the
	 * File under KEY_FILE in each.
	 */
	private ArrayList<Map<String, Object>> selectedFiles;
	/**
	 * Backing list of the adapter. It is replaced from cacheEntries on each load-done and trimmed
	 * by CacheAdapter.getCount of entries that have no parsed scene.
	 */
	private ArrayList<Map<String, Object>> scenes;
	private CacheAdapter adapter;
	private ImageLoader imageLoader;
	private ListView listView;
	private Button selectAllButton;
	/**
	 * True from construction and again at the start of each scan, until MSG_LOAD_DONE is handled;
	 * every click except back is ignored while it is set.
	 */
	private boolean loading = true;
	private TextView sizeText; // 占用空间
	private Button deleteButton;
	private View contentView, emptyView, toggleView;
	private TextView emptyTipText;
	/**
	 * cacheEntries gets one map per found scene entry (directory, modify time, size, optional
	 * scene and thumbnail). sizeEntries holds at most one map, for the extra cache directory. Both
	 * are written by the worker thread.
	 */
	private ArrayList<Map<String, Object>> cacheEntries, sizeEntries; // 缓存对象
	private Handler uiHandler, workerHandler;
	private HandlerThread workerThread;
	private Runnable loadTask;
	private ImageView checkIcon;
	private ImageButton backButton;
	private final int MSG_LOAD_DONE = 0;
	private final int MSG_CLEAR_DONE = 1;
	private final String UNIT_MB = "MB";
	private final String UNIT_KB = "KB";
	private final String KEY_PICTURE = "picture";
	private final String KEY_FILE = "file";
	private final String KEY_MODIFY_TIME = "modify_time";
	private final String KEY_FILE_SIZE = "file_size";
	private final String KEY_SCENE = "scene";
	/**
	 * Whether the extra cache directory is selected; its check icon and selectedFiles follow this
	 * flag.
	 */
	private boolean selectAll = false;
	private CacheTimeComparator timeComparator;

	// 获取文件夹大小
	private double totalSize(ArrayList<Map<String, Object>> fileSizes) {
		// Adds up KEY_FILE_SIZE of every entry by parsing its string form. An entry whose value
		// does not parse, including a missing one that becomes "null", is skipped, so entries of
		// 12.5 and 3 give 15.5.
		double result = 0;
		if (fileSizes != null) {
			for (int i = 0; i < fileSizes.size(); i++) {
				Map<String, Object> fileSize = fileSizes.get(i);
				try {
					double size = Double.parseDouble(String.valueOf(fileSize
							.get(KEY_FILE_SIZE)));
					result = result + size;
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Creates the lists, wires views and click listeners, then builds loadTask. It must run before
	 * onResume posts loadTask, which calling it from onCreate ensures.
	 */
	private void initViews() {
		selectedFiles = new ArrayList<Map<String, Object>>();
		selectedScenes = new ArrayList<Map<String, Object>>();
		scenes = new ArrayList<Map<String, Object>>();
		sizeEntries = new ArrayList<Map<String, Object>>();
		cacheEntries = new ArrayList<Map<String, Object>>();
		contentView = findViewById(R.id.my_cache_experience_view);
		emptyView = findViewById(R.id.my_cache_experience_nonedata_view);
		emptyTipText = (TextView) emptyView
				.findViewById(R.id.my_cache_nonadata_tip);
		backButton = (ImageButton) findViewById(R.id.my_cache_back);
		listView = (ListView) findViewById(R.id.my_cache_listView1);
		toggleView = findViewById(R.id.my_cache_pt_view);
		checkIcon = (ImageView) findViewById(R.id.my_cache_pt_check_icon);
		sizeText = (TextView) findViewById(R.id.my_cache_pt_size);
		selectAllButton = (Button) findViewById(R.id.my_cache_selected_all);
		deleteButton = (Button) findViewById(R.id.my_cache_delete_all);

		backButton.setOnClickListener(this);
		toggleView.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// The adapter is given scenes itself, so refilling scenes and calling notifyDataSetChanged
		// is how the list refreshes.
		adapter = new CacheAdapter(this, scenes);
		listView.setAdapter(adapter);

		loadTask = new Runnable() {

			@Override
			public void run() {
				// Drops any load-done message still queued from an earlier scan, so the UI does
				// not read lists this scan is about to clear.
				uiHandler.removeMessages(MSG_LOAD_DONE);
				if (cacheEntries != null) {
					// Set here on the worker so clicks are blocked while the lists are cleared and
					// refilled.
					loading = true;
					cacheEntries.clear();
					sizeEntries.clear();
					File dir = new File(AppUtils.getScenesDir());
					if (dir.exists() && dir.isDirectory()) {
						File scenesDirs[] = dir.listFiles();
						for (int i = 0; i < scenesDirs.length; i++) {
							boolean hasSenceIcon = false;
							File senceDir = scenesDirs[i];
							if (senceDir.isDirectory()) {
								int pic = -1;// 场景中预览图文件坐标
								File sceneFiles[] = senceDir.listFiles();
								File tempFile = new File(senceDir, "temp").exists() ? new File(senceDir, "temp") : null;
								for (int k = 0; k < sceneFiles.length; k++) {
									String name = sceneFiles[k].getName();
									// pic keeps the index of the last listed name containing
									// ".PT", or stays -1 if there is none, and picks the thumbnail
									// below.
									pic = name.indexOf(".PT") == -1 ? pic : k;
									if (name.equals("temp")) {
										tempFile = sceneFiles[k];
									}
									// A scene directory named abc counts only if abc/temp/abc.CWL
									// exists. Each name containing ".xml" in such a directory then
									// adds its own entry, stamped with that xml file's modify
									// time.
									boolean hasCwl = false;
									if (tempFile != null) {
										// The temp directory is looked up before the loop, so
										// the listing order does not matter.
										for (int j = 0; j < tempFile
												.listFiles().length; j++) {
											if (tempFile.listFiles()[j]
													.getName().equals(
															senceDir.getName()
																	+ ".CWL")) {
												hasCwl = true;
												break;
											}
										}
									}
									if (name.indexOf(".xml") != -1
											&& hasCwl) {
										LogUtil.error("yy", name + "--"
												+ hasCwl);
										hasSenceIcon = true;
										long modifyTime = sceneFiles[k]
												.lastModified();
										Map<String, Object> cacheEntry = new HashMap<String, Object>();
										cacheEntry.put(KEY_FILE, senceDir);
										cacheEntry.put(KEY_MODIFY_TIME,
												modifyTime);
										cacheEntry.put(KEY_FILE_SIZE,
												FileSizeUtils.getFileSize(
														senceDir.getPath(), 3));
										cacheEntries.add(cacheEntry);
									}
								}
								// The CWL file is parsed and only the first DesignSolution is
								// kept. It and the thumbnail go onto the last entry in
								// cacheEntries, which is the one just added for this directory,
								// because hasSenceIcon is only set after an add.
								if (hasSenceIcon) {
									if (tempFile != null) {
										File fs[] = tempFile.listFiles();
										for (int j = 0; j < fs.length; j++) {
											if (fs[j]
													.getName()
													.equals(senceDir.getName()
															+ ".CWL")) {
												try {
													File file = new File(fs[j]
															.getPath());
													InputStream is = new FileInputStream(
															file);
													java.util.List<DesignSolution> list = XmlListParser
															.parseDesignSolutions(is);
													is.close();
													// An empty parse result throws here and is caught,
													// leaving the entry without KEY_SCENE; the adapter's
													// getCount then drops it from the list.
													DesignSolution scene = list
															.get(0);
													int count = cacheEntries
															.size();
													if (count > 0) {
														cacheEntries
																.get(
																		count - 1)
																.put(KEY_SCENE,
																		scene);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												break;
											}
										}
									}
									if (pic >= 0) {
										String thumb = sceneFiles[pic]
												.getPath();
										int count = cacheEntries.size();
										if (count > 0) {
											cacheEntries.get(count - 1).put(
													KEY_PICTURE, thumb);
										}
									}
								}
							}
						}
						// Newest first, by CacheTimeComparator; a sort failure is swallowed and
						// the scan order kept.
						try {
							Collections
									.sort(cacheEntries, timeComparator);
						} catch (Exception e) {
						}
					}
					// The extra cache directory is measured as a single entry, separate from the
					// scene scan, and appears only in the total size text.
					String cachePath = PageTitles.cacheDir;
					File fs = new File(cachePath);
					if (fs.exists() && fs.isDirectory()) {
						Map<String, Object> item = new HashMap<String, Object>();
						double result = FileSizeUtils.getFileSize(fs.getPath(),
								2);
						item.put(KEY_FILE, fs);
						item.put(KEY_FILE_SIZE, result);
						sizeEntries.add(item);
					}
					// Sent from the worker thread; the UI handler then reads cacheEntries and
					// sizeEntries.
					uiHandler.sendEmptyMessage(MSG_LOAD_DONE);
				}
			}
		};

	}

	// 显示资源控件
	private void showEmptyState(boolean show, String tip) {
		// Swaps between the empty view and the list content; a null tip keeps the empty view's
		// current text.
		if (show) {
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
			if (tip != null)
				emptyTipText.setText(tip);
		} else {
			emptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	// 全选事件
	private void toggleSelectAll() {
		// If some scene is unselected or the extra cache is off, this selects every scene and
		// turns the extra cache on. Only when both are fully selected does it clear both. With 3
		// scenes, 3 selected and selectAll true, a tap clears everything.
		if (adapter != null && !loading) {
			if (!(selectedScenes.size() >= scenes.size()) || !selectAll) {
				selectedScenes.clear();
				selectedScenes.addAll(scenes);
				if (!selectAll) {
					selectAll = true;
					// Appending happens only while turning selectAll on, and every path that turns
					// it off also clears selectedFiles.
					selectedFiles.addAll(sizeEntries);
					checkIcon.setVisibility(View.VISIBLE);
				}
				selectAllButton.setText("取消选择");
				adapter.notifyDataSetChanged();
			} else {
				selectedScenes.clear();
				if (selectAll) {
					selectAll = false;
					selectedFiles.clear();
					checkIcon.setVisibility(View.GONE);
				}
				selectAllButton.setText("全选");
				adapter.notifyDataSetChanged();
			}
		}
	}

	// 刷新选择
	private void refreshSelectionUi() {
		// Brings the extra-cache icon and selectedFiles in line with selectAll, appending every
		// size entry when it is on. The button then reads as cancel only when every scene is
		// selected and the extra cache is on.
		if (selectAll) {
			for (int i = 0; i < sizeEntries.size(); i++) {
				Map<String, Object> fileMap = sizeEntries.get(i);
				selectedFiles.add(fileMap);
			}
			checkIcon.setVisibility(View.VISIBLE);
		} else {
			selectedFiles.clear();
			checkIcon.setVisibility(View.INVISIBLE);
		}

		if (selectedScenes.size() == scenes.size() && selectAll) {
			selectAllButton.setText("取消选择");
		} else {
			selectAllButton.setText("全选");
		}

	}

	// 删除选择
	private void deleteSelected() {
		// Copies are taken so the worker deletes exactly what was selected at confirm time, even
		// if the UI lists change afterwards.
		final ArrayList<Map<String, Object>> scenesToDelete = new ArrayList<Map<String, Object>>(selectedScenes);
		final ArrayList<Map<String, Object>> filesToDelete = new ArrayList<Map<String, Object>>(selectedFiles);
		Runnable deleteTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread over copies of the selection lists taken on the UI thread.
				for (int i = 0; i < scenesToDelete.size(); i++) {
					File file = (File) scenesToDelete.get(i).get(KEY_FILE);
					AppUtils.deleteRecursive(file);
				}
				for (int i = 0; i < filesToDelete.size(); i++) {
					File file = (File) filesToDelete.get(i).get(KEY_FILE);
					AppUtils.deleteRecursive(file);
				}
				// The clear message is queued before the rescan is posted, so the UI resets
				// selection before the following load-done message refreshes the buttons.
				uiHandler.sendEmptyMessage(MSG_CLEAR_DONE);
				// The rescan runs on the same worker queue, after these deletions.
				workerHandler.post(loadTask);
			}
		};
		workerHandler.post(deleteTask);
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView pictureView, checkIcon;
		private View checkBox;
		private TextView titleText, sizeText;
	}

	/**
	 * Sorts by KEY_MODIFY_TIME descending: times 100 and 200 return 1, placing the 200 entry
	 * first. If either value fails to parse, the pair compares as equal.
	 */
	private class CacheTimeComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {// 降序
			int flag = 0;
			Map map0 = (Map) arg0;
			Map map1 = (Map) arg1;
			try {
				long t1 = Long.parseLong(String.valueOf(map0
						.get(KEY_MODIFY_TIME)));
				long t2 = Long.parseLong(String.valueOf(map1
						.get(KEY_MODIFY_TIME)));
				if (t1 < t2) {
					flag = 1;
				} else if (t1 == t2) {
					flag = 0;
				} else {
					flag = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}
	}

	// 扁平缓存适配器
	@SuppressLint("UseSparseArrays")
	private class CacheAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Map<String, Object>> items;

		public CacheAdapter(Context context,
				ArrayList<Map<String, Object>> items) {
			this.context = context;
			this.items = items;
		}

		/**
		 * 切换缓存项
		 * 
		 * @param position
		 */
		public void toggleItem(int position) {
			// Toggles by directory name: the first selected entry whose directory has the same
			// name is removed, otherwise this item is added.
			Map<String, Object> item = items.get(position);
			File itemFile = (File) item.get(KEY_FILE);
			boolean removable = false;
			// 去除选择项
			for (int i = 0; i < selectedScenes.size(); i++) {
				File cache = (File) selectedScenes.get(i).get(KEY_FILE);
				if (itemFile.getName().equals(cache.getName())) {
					removable = true;
					selectedScenes.remove(selectedScenes.get(i));
					break;
				}
			}
			if (!removable)
				selectedScenes.add(item);

			// 更新列表
			notifyDataSetChanged();
		}

		/**
		 * Clicking the whole row passes this row's scene and the shared image loader to
		 * AppUtils.cacheSceneThumbnail.
		 */
		public void bindOpenListener(final DesignSolution themeScene, View view) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppUtils.cacheSceneThumbnail(MyCacheActivity.this,
							themeScene, imageLoader);
				}
			});
		}

		@Override
		public int getCount() {
			// Returns 0 when items is null or when pruning throws.
			int count = 0;
			if (items == null)
				return count;
			try {
				for (int j = 0; j < items.size(); j++) {
					Map<String, Object> entry = items.get(j);
					DesignSolution scene = (DesignSolution) entry.get(KEY_SCENE);
					if (scene != null) {
						entry.put(KEY_SCENE, scene);
					} else {
						// Entries without a parsed scene are dropped from the shared list here, so
						// getCount also trims the scenes list. The index steps back after each
						// removal, so a second sceneless entry in a row is not skipped.
						items.remove(entry);
						j--;
					}
				}
				count = items.size();
				return count;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View contentView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates and caches the child views on first use; recycled rows reuse the holder
			// stored in the tag.
			if (contentView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				viewHolder = new ViewHolder();
				contentView = inflater.inflate(
						R.layout.my_cache_listview_item, null);
				viewHolder.checkIcon = (ImageView) contentView
						.findViewById(R.id.my_cache_listview_item_check_icon);
				viewHolder.pictureView = (ImageView) contentView
						.findViewById(R.id.my_cache_listview_item_imageView1);
				viewHolder.titleText = (TextView) contentView
						.findViewById(R.id.my_cache_listview_item_title);
				viewHolder.sizeText = (TextView) contentView
						.findViewById(R.id.my_cache_listview_item_size);
				viewHolder.checkBox = contentView
						.findViewById(R.id.my_cache_listview_item_checkBox);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			Map<String, Object> item = items.get(position);
			if (item != null) {
				File itemFile = (File) item.get(KEY_FILE);
				// A row shows as checked when any selected entry's directory has the same name.
				boolean checked = false;
				for (int i = 0; i < selectedScenes.size(); i++) {
					File cache = (File) selectedScenes.get(i).get(KEY_FILE);
					if (itemFile.getName().equals(cache.getName())) {
						checked = true;
						break;
					}
				}
				if (checked) {
					viewHolder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.checkIcon.setVisibility(View.INVISIBLE);
				}
				DesignSolution themeScene = (DesignSolution) item.get(KEY_SCENE);
				// The size falls back to an empty string if formatting throws, and is then shown
				// with the MB unit.
				String size = "";
				try {
					size = AppUtils.formatTwoDecimals(String.valueOf(item
							.get(KEY_FILE_SIZE)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (themeScene != null) {
					viewHolder.titleText.setText(themeScene.getTitle());
					viewHolder.sizeText.setText(size + UNIT_MB);
					// 无本地预览图时使用场景图片
					if (item.get(KEY_PICTURE) == null
							|| String.valueOf(item.get(KEY_PICTURE))
									.equals("")) {
						imageLoader.displayImage(themeScene.getImageUrl(),
								viewHolder.pictureView,
								MyApplication.displayOptionsAlt);
					} else {
						imageLoader.displayImage("file:///"
								+ item.get(KEY_PICTURE),
								viewHolder.pictureView,
								MyApplication.displayOptionsAlt);
					}
				}
				// The listener captures this row's position. After toggling, it sets the
				// select-all text by the same rule as refreshSelectionUi.
				viewHolder.checkBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 切换缓存项
						adapter.toggleItem(position);
						if (selectedScenes.size() == scenes.size()
								&& selectAll) {
							selectAllButton.setText("取消选择");
						} else {
							selectAllButton.setText("全选");
						}
					}
				});
				// 绑定事件
				bindOpenListener(themeScene, contentView);
			}
			return contentView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cache);
		imageLoader = ImageLoader.getInstance();
		timeComparator = new CacheTimeComparator();
		// 将处理消息事件切换到UI主线程
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Created without a looper argument inside onCreate, this handler runs on the main
				// thread, so the view updates for both messages happen here.
				switch (msg.what) {
				case MSG_LOAD_DONE:
					// Cleared first, so the controls work again once the results are shown.
					loading = false;
					double size = totalSize(sizeEntries);
					// Sizes up to 1024 are shown as KB; a whole number shows without decimals, e.g.
					// "12KB". Above that it is divided by 1024, e.g. 2048 shows as 2.00MB when
					// formatTwoDecimals gives two places.
					if (size <= 1024) {
						if (Math.round(size) - size == 0) {
							sizeText.setText((long) size + UNIT_KB);
						} else
							sizeText.setText(size + UNIT_KB);
					} else {
						sizeText.setText(AppUtils.formatTwoDecimals(String
								.valueOf(size / 1024)) + UNIT_MB);
					}
					// With no scene entries the empty view is shown and scenes keeps its previous
					// contents; otherwise scenes is replaced by the new scan.
					int count = cacheEntries.size();
					if (count == 0)
						showEmptyState(true, "暂无缓存！");
					else {
						scenes.clear();
						scenes.addAll(cacheEntries);
						adapter.notifyDataSetChanged();
						showEmptyState(false, null);
					}
					// 点亮选择按键
					refreshSelectionUi();
					break;
				case MSG_CLEAR_DONE:
					// This arrives before the rescan's load-done message, so refreshSelectionUi
					// then sees nothing selected.
					selectAll = false;// 清空状态
					selectedScenes.clear();// 清空选择项
					selectedFiles.clear();
					break;
				}
			}
		};
		// One worker thread runs scans and deletions one after another, so a delete and its rescan
		// never overlap with another scan.
		workerThread = new HandlerThread("cacheThread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());// 将缓存处理切换到子线程

		initViews();
	}

	@Override
	protected void onDestroy() {
		selectedScenes.clear();
		selectedFiles.clear();
		// Removes a pending scan and quits the worker looper, which drops any messages still
		// queued.
		workerHandler.removeCallbacks(loadTask);
		workerThread.getLooper().quit();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// 加载缓存对象
		workerHandler.removeCallbacks(loadTask);
		// With the removal above, at most one scan is pending however often the activity resumes.
		workerHandler.post(loadTask);

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_cache_back:
			finish();
			break;
		case R.id.my_cache_pt_view:
			// Toggles only the extra cache's selection.
			if (!loading) {
				selectAll = !selectAll;
				refreshSelectionUi();
			}
			break;
		case R.id.my_cache_selected_all:
			if (!loading) {
				toggleSelectAll();
			}
			break;
		case R.id.my_cache_delete_all:
			if (!loading) {
				// Three cases. Nothing selected with the extra cache off asks for a selection. The
				// extra cache on but nothing to delete, meaning no size entry existed when it was
				// selected, reports no cache and refreshes. Otherwise a confirm dialog leads to
				// deleteSelected.
				if (selectedScenes.size() == 0 && selectedFiles.size() == 0
						&& !selectAll) {
					AppUtils.showShortToast(this, "请选择要删除的数据");
				} else if (selectedScenes.size() == 0
						&& selectedFiles.size() == 0 && selectAll) {
					AppUtils.showShortToast(this, "已无缓存数据");
					refreshSelectionUi();
				} else {
					final ConfirmDialog confirmDialog = new ConfirmDialog(this,
							R.style.FullHeightDialog, R.string.delete_cache);
					confirmDialog.show();
					confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							// Deletion starts only after the user confirms.
							confirmDialog.dismiss();
							deleteSelected(); // 删除选择
						}

						@Override
						public void onCancel() {
							confirmDialog.dismiss();
						}
					});
				}
			}
			break;
		}
	}
}
