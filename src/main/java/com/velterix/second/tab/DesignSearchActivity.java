/*
 * Shows a list of design solutions for one house type and keeps it filled through broadcasts,
 * without a direct network call. onResume, a pull-to-refresh and the loading view's retry each
 * broadcast a request carrying houseTypeId. The reply comes back as another broadcast, which
 * FreshReceiver handles. On success it copies app.designList into the designs list that it shares
 * with DesignAdapter, then updates the refresh header and the loading view. Tapping a row stores
 * the solution in app.currentScene before opening DesignInfoActivity, so the shared application
 * object carries the selection across screens.
 */
package com.velterix.second.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.velterix.common.BaseActivity;
import com.velterix.common.LoadingView;
import com.velterix.common.LoadingView.OnRetryListener;
import com.velterix.common.MyApplication;
import com.velterix.scene3d.R;
import com.velterix.location.AppUtils;
import com.velterix.model.DesignSolution;
import com.velterix.view.sliding.PullToRefreshView;
import com.velterix.view.sliding.PullToRefreshView.HeaderRefreshListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own click, retry and header-refresh listener, so onClick, setButtonClick and
 * onRefresh are all called by the views wired up in initViews.
 */
public class DesignSearchActivity extends BaseActivity implements
        OnClickListener, OnRetryListener, HeaderRefreshListener {

    /* 数据 */
    private MyApplication app;
    private ImageLoader imageLoader;
    private FreshReceiver freshReceiver;
    /**
     * Sent as the house_type_id extra with every data request, and defaulted to "-1" in onCreate
     * when the launching intent has none.
     */
    private String houseTypeId;
    private String buildingName;
    private String houseName;
    /**
     * Shared by reference with the adapter, so the receiver changes the rows by clearing and
     * refilling this same list and never by replacing it.
     */
    private ArrayList<DesignSolution> designs;
    private DesignAdapter adapter;
    private LayoutInflater inflater;
    private boolean loaded = false;

    /* 界面 */
    private LoadingView loadingIndicator;
    private View loadingView;
    private PullToRefreshView refreshView;
    private TextView buildingNameView, roomTypeView;
    private ImageButton backButton;
    private ListView listView;
    private Button moreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        app = (MyApplication) getApplication();
        imageLoader = ImageLoader.getInstance();
        houseTypeId = getIntent().getStringExtra("house_type_id");
        buildingName = getIntent().getStringExtra("building_name");
        houseName = getIntent().getStringExtra("house_name");
        // A missing house type id also blanks the building and house names, even if the intent
        // carried them, so the header shows nothing for an unspecified type.
        if (houseTypeId == null) {
            houseTypeId = "-1";
            buildingName = "";
            houseName = "";
        }

        setContentView(R.layout.activity_design_search);

        // The receiver listens only for the refresh action and is registered here, in onCreate, so
        // that it stays paired with the unregister call in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        freshReceiver = new FreshReceiver();
        intentFilter
                .addAction("keeshow.to.searchdesign.fresh.broadcast.action");
        registerReceiver(freshReceiver, intentFilter);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the single registration in onCreate, and no other code
        // registers or unregisters this receiver.
        unregisterReceiver(freshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume asks for fresh data. The answer comes back only through FreshReceiver,
        // which reads the list from app.designList.
        Intent intent = new Intent("keeshow.get.searchdesign.data.broadcast.action");
        intent.putExtra("house_type_id", houseTypeId);
        sendBroadcast(intent);
    }

    private void initViews() {
        refreshView = (PullToRefreshView) findViewById(R.id.design_search_pull_refresh_view);
        backButton = (ImageButton) findViewById(R.id.design_search_back);
        listView = (ListView) findViewById(R.id.design_search_listView1);
        moreButton = (Button) findViewById(R.id.design_search_morebn);
        buildingNameView = (TextView) findViewById(R.id.design_search_buildingName);
        roomTypeView = (TextView) findViewById(R.id.design_search_roomType);
        loadingView = findViewById(R.id.design_search_loading_view);
        // Wraps the inflated loading view, and the receiver later switches it between empty,
        // failed and hidden states.
        loadingIndicator = new LoadingView(loadingView);

        buildingNameView.setText(buildingName);
        roomTypeView.setText(houseName);

        refreshView.setOnHeaderRefreshListener(this);
        loadingIndicator.setRetryListener(this);

        designs = new ArrayList<DesignSolution>();
        // The adapter is given the activity's own list, so notifyDataSetChanged after a change to
        // designs is enough to redraw the rows.
        adapter = new DesignAdapter(this, designs);
        listView.setAdapter(adapter);
        // Both flags make the image loader pause its work while the list scrolls and while it
        // flings, and resume it when scrolling stops.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

        // listview item单击
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row position indexes the designs list directly, because
                // getItemId returns the position.
                DesignSolution solution = designs.get(position);
                app.currentScene = solution;
                Intent intent = new Intent(parent.getContext(),
                        DesignInfoActivity.class);
                // Unlike the row click listener set in getView, this path adds
                // FLAG_ACTIVITY_NEW_TASK before starting the details screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("design_solution_no", solution.getSolutionNo());
                startActivity(intent);
            }

        });

        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    @Override
    public void setButtonClick(View button) {
        // Retry from the loading view sends the same request as onResume and onRefresh, so the
        // reply always goes through FreshReceiver.
        Intent intent = new Intent(
                "keeshow.get.searchdesign.data.broadcast.action");
        intent.putExtra("house_type_id", houseTypeId);
        sendBroadcast(intent);
    }

    @Override
    public void onRefresh(PullToRefreshView view) {
        // The pulled header stays in its refreshing state until FreshReceiver calls
        // onRefreshComplete or resetHeader.
        Intent intent = new Intent(
                "keeshow.get.searchdesign.data.broadcast.action");
        intent.putExtra("house_type_id", houseTypeId);
        sendBroadcast(intent);
    }

    private class FreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the result extra is missing it reads as false, so the reply is handled as a
            // failure.
            if (action.equals("keeshow.to.searchdesign.fresh.broadcast.action")) {
                // On success the list is rebuilt from app.designList. An empty result shows the
                // empty state instead of a blank list. On failure the old items stay, and the
                // header is reset rather than marked as completed.
                if (intent.getBooleanExtra("result", false)) {// 获取成功
                    designs.clear();
                    // The list is read from app.designList when the broadcast is received, so that
                    // field must already hold the new results by then.
                    designs.addAll(app.designList);
                    adapter.notifyDataSetChanged();
                    // The header label is the fixed prefix followed by the device's local date and
                    // time at the moment the reply is received.
                    refreshView.onRefreshComplete("更新于:"
                            + (new Date()).toLocaleString());
                    if (designs.size() == 0) {
                        loadingIndicator.showEmptyState();
                    } else {
                        loadingIndicator.setVisible(false);
                    }
                } else {
                    AppUtils.showNetDisconnectedToast(DesignSearchActivity.this);
                    loadingIndicator.showFailed();
                    refreshView.resetHeader();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.design_search_back:
                finish();
                break;
            case R.id.design_search_morebn:// 更多
                // The transfer broadcast names position 1 and this activity as its source, and the
                // screen then closes without waiting for any reply.
                Intent intent = new Intent("keeshow.transfer.broadcast.action");
                intent.putExtra("position", 1);
                intent.putExtra("from","DesignSearchActivity");
                sendBroadcast(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /* 适配器 */
    public class DesignAdapter extends BaseAdapter {
        /**
         * This refers to the same ArrayList instance that the activity holds, and it is never
         * reassigned after construction.
         */
        private ArrayList<DesignSolution> designs;
        private Context context;

        public DesignAdapter(Context context, ArrayList<DesignSolution> designs) {
            this.context = context;
            this.designs = designs;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, but getItem and getView still index the list
            // directly.
            return designs == null ? 0 : designs.size();
        }

        @Override
        public Object getItem(int position) {
            return designs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is given. Its ViewHolder is stored
            // as the tag, so later calls skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.homepage_listview_item, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.homepage_listview_item_design_image);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.homepage_listview_item_design_title);
                holder.sizeView = (TextView) convertView
                        .findViewById(R.id.homepage_listview_item_design_roomsize);
                holder.experienceButton = (ImageView) convertView
                        .findViewById(R.id.homepage_experence_btn);
                View view = convertView.findViewById(R.id.content_view);
                // The image area is sized once per inflated row, from the screen's short side. For
                // example, a width of 1080 gives a height of about 770 after the cast drops the
                // fraction.
                int width = MyApplication.screenShortSide;
                // 按固定宽高比计算图片区域高度
                int height = (int) (width / 1.4025974f);
                AppUtils.setViewSize(view, width, height);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the image, the texts and both click listeners are rebound on
            // every call. Each listener captures the solution for the current position.
            if (designs != null) {
                final DesignSolution solution = designs.get(position);
                String url = solution.getImageUrl();
                imageLoader.displayImage(url, holder.imageView,
                        MyApplication.displayOptions);
                holder.titleView.setText(solution.getTitle());
                // With no building name the line reads house type, a dot and the area, for example
                // "A · 90m²". Otherwise the building and house names come first, joined with no
                // separator between them.
                if (solution.getBuildingName().equals(""))
                    holder.sizeView.setText(solution.getHouseType() + " · "
                            + solution.getArea() + "m²");
                else
                    holder.sizeView.setText(solution.getBuildingName() + solution.getHouseName() + " · " + solution.getHouseType() + " · " + solution.getArea() + "m²");
                // The experience button's image depends only on app.mode3d equalling 4097, and
                // that value is read each time a row is bound.
                if (app.mode3d == 4097) {
                    holder.experienceButton.setImageResource(R.drawable.homepage_experence_vr_button_selector);
                } else {
                    holder.experienceButton.setImageResource(R.drawable.homepage_experence_button_selector);
                }
                // Tapping the experience button passes the row's solution and the shared image
                // loader to AppUtils.cacheSceneThumbnail.
                holder.experienceButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.cacheSceneThumbnail(DesignSearchActivity.this, solution, imageLoader);
                    }
                });

                // Sets app.currentScene before starting DesignInfoActivity, like the list's item
                // click listener, but without the new-task flag.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.currentScene = solution;
                        Intent intent = new Intent(DesignSearchActivity.this,
                                DesignInfoActivity.class);
                        intent.putExtra("design_solution_no",
                                solution.getSolutionNo());
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds the four child views of one inflated row, so a recycled row can be rebound without
     * looking them up again.
     */
    private class ViewHolder {
        private ImageView imageView;
        private ImageView experienceButton;
        private TextView titleView, sizeView;
    }
}
