/*
 * Screen for picking a top-level goods category from a list, with a pager whose single page is a
 * GoodsCategoryFragment that shows the chosen category's groups. Data comes by broadcast: onResume
 * asks for the category list and, once a category is selected, for its groups. CategoryReceiver
 * copies app.goodsCategories into the list when a reply succeeds; on the first non-empty success
 * it selects the first category, tells the fragment and asks for that category's groups. Tapping a
 * row moves the highlight, records selectedCategory, calls the fragment's selectCategory and
 * broadcasts a group request. A transfer broadcast finishes the activity.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velterix.code.zxing.camera.MipcaActivityCapture;
import com.velterix.common.BaseFragmentActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.LoadingView.OnRetryListener;
import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.model.GoodsCategory;
import com.velterix.scene3d.R;

import java.util.ArrayList;

public class GoodsSearchActivity extends BaseFragmentActivity implements
		OnClickListener, OnRetryListener {

	private LayoutInflater inflater;
	private View searchLayout;

	private MyApplication app;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Holds exactly one fragment, added in initFragments, and is shared with TabPagerAdapter.
	 */
	private ArrayList<Fragment> fragments;
	private RadioGroup radioGroup;

	private ViewPager viewPager;
	private ImageButton backButton;
	private ImageButton codeButton;

	private GoodsCategoryFragment categoryFragment;

	private ListView categoryListView;
	private CategoryListAdapter categoryAdapter;

	/**
	 * Shared with CategoryListAdapter, so CategoryReceiver refills it in place rather than
	 * reassigning it.
	 */
	private ArrayList<GoodsCategory> categories;

	/**
	 * Stays true until a successful reply with at least one category; an empty reply returns early
	 * and leaves it true, so a later reply can still pick the default.
	 */
	private boolean firstLoad = true;
	/**
	 * Public because GoodsCategoryFragment hides it through its activity reference once category
	 * groups arrive.
	 */
	public LoadingView loading;
	private View loadingView;

	private CategoryReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		inflater = LayoutInflater.from(this);

		setContentView(R.layout.activity_goods_search);
		initViews();

		IntentFilter filter = new IntentFilter();
		receiver = new CategoryReceiver();
		// Reply to the category request sent in onResume and on retry; the result extra says
		// whether app.goodsCategories holds fresh data.
		filter.addAction("keeshow.to.goodssearch.category.broadcast.action");
		filter.addAction("keeshow.transfer.broadcast.action");
		registerReceiver(receiver, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);

		categories.clear();
		categories = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, so coming back to this screen refreshes the category list.
		Intent intent = new Intent("keeshow.get.goodssearch.category.broadcast.action");
		sendBroadcast(intent);

		// selectedCategory stays null until the first load or a tap; after that, the groups of the
		// selected category are also requested again on each resume.
		if (selectedCategory != null) {
			intent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
			intent.putExtra("goods_category_id", selectedCategory.getId());
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// The back button finishes the screen; the search bar opens GoodsKeySearchActivity.
		switch (v.getId()) {
		case R.id.goods_search__back:
			finish();
			break;
		case R.id.goods_search_searchLLayout:
			Intent intent = new Intent(getApplicationContext(),
					GoodsKeySearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void initViews() {
		categories = new ArrayList<GoodsCategory>();
		codeButton = (ImageButton) findViewById(R.id.goods_search_codeBn);
		searchLayout = findViewById(R.id.goods_search_searchLLayout);

		loadingView = findViewById(R.id.goods_search_loading_view);
		loading = new LoadingView(loadingView);

		categoryListView = (ListView) findViewById(R.id.goods_serach_listView);
		viewPager = (ViewPager) findViewById(R.id.goods_search_myViewPager1);

		radioGroup = (RadioGroup) findViewById(R.id.goods_search_radioGroup);
		backButton = (ImageButton) findViewById(R.id.goods_search__back);

		loading.setRetryListener(this);

		fragments = new ArrayList<Fragment>();
		// Fills fragments and sets categoryFragment before the pager adapter is built and before
		// onCreate registers the receiver that calls it.
		initFragments();
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);

		backButton.setOnClickListener(this);
		searchLayout.setOnClickListener(this);

		categoryAdapter = new CategoryListAdapter(categories);
		categoryListView.setAdapter(categoryAdapter);
		categoryListView.setSelection(0);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Each radio button moves the pager to the page at its index in radioIds.
						switch (checkedId) {
						case R.id.goods_search_radio0:
							selectedIndex = 0;
							viewPager.setCurrentItem(selectedIndex);
							break;
						case R.id.goods_search_radio1:
							selectedIndex = 1;
							viewPager.setCurrentItem(selectedIndex);
							break;
						default:
							break;
						}
					}
				});
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int index) {
						// Keeps the radio group in step with swipes; the page index is used
						// directly as an index into radioIds.
						radioGroup.check(radioIds[index]);
					}
				});
		codeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GoodsSearchActivity.this,
						MipcaActivityCapture.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing scanner activity in the task and
				// drops the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/** 构造CategoryFragment */
	private void initFragments() {
		categoryFragment = new GoodsCategoryFragment();
		fragments.add(categoryFragment);
	}

	/** 广播接收器 */
	private class CategoryReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("keeshow.to.goodssearch.category.broadcast.action")) {
				boolean succeed = intent.getBooleanExtra("result", false);

				if (succeed) {
					// The list is replaced on every successful reply, including refreshes from
					// onResume and retry.
					categories.clear();
					categories.addAll(app.goodsCategories);
					categoryAdapter.notifyDataSetChanged();

					// 处理第一次默认选择
					if (firstLoad) {
						if (categories == null || categories.isEmpty()) {
							return;
						}

						selectedCategory = categories.get(0);
						// The fragment records the id before the request goes out, since
						// TypeReceiver ignores replies whose id differs from its selection.
						categoryFragment.selectCategory(selectedCategory.getId());
						Intent typeIntent = new Intent("keeshow.get.goodssearch.type.broadcast.action");
						typeIntent.putExtra("goods_category_id", selectedCategory.getId());
						sendBroadcast(typeIntent);
						firstLoad = false;
					}
				} else {
					// Failure shows the activity's own retry view; setButtonClick handles its
					// retry.
					loading.showFailed();
				}
			}

			// Checked separately from the category action, so a transfer broadcast finishes this
			// screen.
			if (action.equals("keeshow.transfer.broadcast.action")) {
				finish();
			}
		}
	}

	@Override
	public void setButtonClick(View v) {
		// Retry asks again only for the category list; group data is requested when a category is
		// chosen.
		Intent intent = new Intent("keeshow.get.goodssearch.category.broadcast.action");
		sendBroadcast(intent);
	}

	private final int defaultIndex = 0;
	private final int requestCodeFirst = 10;
	private final int requestCodeSecond = 11;

	/** 类别适配器 */
	private class CategoryListAdapter extends BaseAdapter {

		// 当前选中的分类编号
		private int selectedPosition = 0;

		private ArrayList<GoodsCategory> categories;

		public CategoryListAdapter(ArrayList<GoodsCategory> categories) {
			this.categories = categories;
		}

		/**
		 * Redraws the rows so the highlight moves to the new position.
		 */
		public void setSelectedPosition(int position) {
			selectedPosition = position;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return categories == null ? 0 : categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** 判断当前选项是否可用 */
		@Override
		public boolean isEnabled(int position) {
			// Reports the selected row as disabled to the ListView.
			return position != selectedPosition;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			CategoryViewHolder holder;
			if (convertView == null) {
				holder = new CategoryViewHolder();
				convertView = inflater.inflate(
						R.layout.goods_search_listview_item, null);
				holder.categoryName = (TextView) convertView
						.findViewById(R.id.goods_search_listview_item_category);
				convertView.setTag(holder);
			} else {
				holder = (CategoryViewHolder) convertView.getTag();
			}

			final GoodsCategory category = categories.get(position);
			if (category != null) {
				final String categoryId = category.getId();
				String categoryName = category.getName();

				// The selected row gets the highlight text color; the last row uses a plain
				// background color instead of the selected-row drawable.
				if (position == selectedPosition) {
					// 设置样式
					holder.categoryName.setTextColor(Color
							.parseColor("#32b7b9"));
					if (position != categories.size() - 1) {
						convertView
								.setBackgroundResource(R.drawable.goods_search_listview_item_bg_p);
					} else {
						convertView.setBackgroundColor(Color
								.parseColor("#eeeeee"));
					}
				} else {
					// 设置样式
					holder.categoryName.setTextColor(Color
							.parseColor("#4b4b4b"));
					convertView
							.setBackgroundResource(R.drawable.goods_search_listview_item_bg);
				}

				holder.categoryName.setText(categoryName);
				// A new listener is set on each bind, capturing this row's position and category.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Order matters: the fragment's selection is set before the broadcast, so
						// the reply for this id passes its id check.
						categoryAdapter.setSelectedPosition(position);
						selectedCategory = category;

						categoryFragment.selectCategory(categoryId);
						// 请求该品类的数据
						Intent intent = new Intent(
								"keeshow.get.goodssearch.type.broadcast.action");
						intent.putExtra("goods_category_id", categoryId);
						LogUtil.error("yy", "一级品类ID=" + categoryId);
						sendBroadcast(intent);
					}
				});
			}
			return convertView;
		}
	}

	/** 优化列表 */
	private class CategoryViewHolder {
		TextView categoryName;
	}

	/**
	 * Page i of the pager corresponds to radioIds[i], in both directions.
	 */
	private int[] radioIds = { R.id.goods_search_radio0,
			R.id.goods_search_radio1 };
	private GoodsCategory selectedCategory;

	private int selectedIndex = 0;

	/** ViewPager适配器 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragments;

		public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);

			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns null if the list is null; otherwise an out-of-range position throws.
			return fragments == null ? null : fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments == null ? 0 : fragments.size();
		}
	}
}
