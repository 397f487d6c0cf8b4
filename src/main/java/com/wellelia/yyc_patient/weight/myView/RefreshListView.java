/*
 * Extends ListView with pull-down refresh and automatic load-more. The header is hidden by a
 * negative top padding equal to its height. Touch moves reduce that padding by half the drag
 * distance and drive a three-state machine: pull, release, refreshing. Releasing in the release
 * state pins the header open, starts its animations and calls onDownPullRefresh. onScroll shows
 * the footer and calls onLoadingMore once near the end of the list. Callers must then call
 * hideHeaderView and hideFooterView to return to idle.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.OnRefreshListener;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "RefreshListView";

    /**
     * Y of the last ACTION_DOWN, the origin for measuring the drag.
     */
    private int downY;

    private final int DOWN_PULL_REFRESH = 0;

    private final int RELEASE_REFRESH = 1;

    private final int REFRESHING = 2;

    /**
     * Changed only by onTouchEvent and hideHeaderView.
     */
    private int currentState = DOWN_PULL_REFRESH;

    private OnRefreshListener mOnRefreshListener;

    private View headerView;

    /**
     * Header height minus layout_more, used as the negative padding that hides it.
     */
    private int headerViewHeight;

    private int firstVisibleItemPosition;

    private View footerView;

    private TextView footerText;

    private ProgressBar footerProgressBar;

    private int footerViewHeight;

    /**
     * Set when load-more fires and cleared only by hideFooterView, so onLoadingMore is not
     * repeated in between.
     */
    private boolean isLoadingMore = false;

    private boolean hasMoreData = true;

    /**
     * Extra view for layout_more, read only in initHeaderView, so it takes effect only if set
     * before that call.
     */
    private View view;

    private LinearLayout layout_more;

    private IRefreshListViewItemClick itemClick;

    private Context context;

    private ImageView toothIcon;
    private ImageView shadow;

    private Animation toothAnimation;
    private Animation shadowAnimation;

    public RefreshListView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        initHeaderView();
        initFooterView();
        setOnScrollListener(this);
        // Clicks are ignored while refreshing. Otherwise the raw ListView position is passed on,
        // and it counts the header row.
        setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int positon, long id) {
                if (currentState == REFRESHING) {
                    return;
                }
                if (itemClick != null)
                    itemClick.onRefreshListItemClick(positon);
            }
        });
    }

    /**
     * 初始化尾布局
     */
    private void initFooterView() {
        footerView = View.inflate(getContext(), R.layout.refresh_listview_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_progressBar);

        // measure(0, 0) uses UNSPECIFIED specs to get the natural height before layout. The
        // negative padding below then hides the footer.
        footerView.measure(0, 0);
        footerViewHeight = footerView.getMeasuredHeight();

        footerView.setPadding(0, -footerViewHeight, 0, 0);
        this.addFooterView(footerView, null, false);
    }

    public void setCallback(IRefreshListViewItemClick itemClick) {
        this.itemClick = itemClick;
    }

    /**
     * 没有更多数据
     */
    public void noMoreData() {
        // Shows the footer permanently with a final message. hasMoreData is not cleared here, so
        // load-more can still fire unless setHasMoreData(false) is called.
        footerView.setPadding(0, 0, 0, 0);
        footerView.setClickable(false);

        footerProgressBar.setVisibility(View.GONE);
        footerText.setText("没有更多数据");
    }

    /**
     * 初始化头布局
     */
    public void initHeaderView() {
        headerView = View.inflate(getContext(), R.layout.refresh_listview_header, null);
        layout_more = (LinearLayout) headerView.findViewById(R.id.head_more_layout);
        if (view != null) {
            layout_more.addView(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        toothIcon = (ImageView) headerView.findViewById(R.id.tooth);
        shadow = (ImageView) headerView.findViewById(R.id.shadow);
        headerView.measure(0, 0);
        layout_more.measure(0, 0);

        // Only the part above layout_more is hidden, so a view placed there stays visible when
        // collapsed. Example: a 200 px header with an 80 px layout_more hides 120 px.
        headerViewHeight = headerView.getMeasuredHeight() - layout_more.getMeasuredHeight();
        headerView.setPadding(0, -headerViewHeight, 0, 0);
        this.addHeaderView(headerView);
        initAnimation();
    }

    /**
     * init animation
     */
    private void initAnimation() {
        toothAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:


                int moveY = (int) ev.getY();
                // Halving makes the header follow at half finger speed. Example: a 300 px drag
                // with headerViewHeight 120 gives paddingTop -120 + 150 = 30, past the threshold
                // of 0.
                int diffY = (moveY - downY) / 2;

                int paddingTop = -headerViewHeight + diffY;

                // The pull is handled only at the top of the list, on a downward drag, and when
                // not already refreshing. Returning true consumes the event so the list does not
                // scroll while the header moves.
                if (firstVisibleItemPosition == 0 && -headerViewHeight < paddingTop
                        && currentState != REFRESHING) {
                    // 0 is the threshold. Crossing it downward enters the release state, and
                    // pulling back above it returns to the pull state.
                    if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {

                        currentState = RELEASE_REFRESH;
                        refreshHeaderView();
                    } else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {

                        currentState = DOWN_PULL_REFRESH;
                        refreshHeaderView();
                    }
                    headerView.setPadding(0, paddingTop, 0, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:

                // Released past the threshold: the header is pinned fully open and the listener
                // notified. It stays open until hideHeaderView.
                if (currentState == RELEASE_REFRESH) {

                    headerView.setPadding(0, 0, 0, 0);
                    currentState = REFRESHING;
                    refreshHeaderView();

                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onDownPullRefresh();
                    }
                } else if (currentState == DOWN_PULL_REFRESH) {
                    // Released before the threshold: the header snaps back to hidden.
                    headerView.setPadding(0, -headerViewHeight, 0, 0);
                    clearAnimation();
                }
                break;

        }
        // Events not consumed above still reach ListView for normal scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    /**
     * 根据不同的状态更新界面
     */
    private void refreshHeaderView() {

        // Only REFRESHING starts the animations; other states leave the header as is.
        switch (currentState) {
            case REFRESHING:
                startAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * clear animation
     */
    @Override
    public void clearAnimation() {
        // Stops the two header icon animations; the superclass version is not called.
        toothIcon.clearAnimation();
        shadow.clearAnimation();
    }

    /**
     * start animation
     */
    public void startAnimation() {
        // Overload that runs the loaded animations on the header icons when refreshing starts.
        toothIcon.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        firstVisibleItemPosition = firstVisibleItem;
        // Fires only when the last visible position equals totalItemCount - 3, and the count
        // includes header and footer. Example: with 20 rows it fires when position 17 is last
        // visible.
        if (getLastVisiblePosition() == totalItemCount - 3 && hasMoreData && !isLoadingMore) {
            isLoadingMore = true;
            showFootView();

            if (mOnRefreshListener != null) {
                mOnRefreshListener.onLoadingMore();
            }
        }
    }

    /**
     * 显示尾布局
     */
    public void showFootView() {
        // Zero padding reveals the footer. The progress bar is restored in case noMoreData hid it.
        footerView.setPadding(0, 0, 0, 0);
        if (footerProgressBar.getVisibility() == View.GONE) {
            footerProgressBar.setVisibility(View.VISIBLE);
        }
        footerText.setText("正在加载..");
    }


    public void setOnRefreshListener(
            OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void hideHeaderView() {
        // Collapses the header after a refresh and returns to DOWN_PULL_REFRESH so new pulls are
        // accepted.
        headerView.setPadding(0, -headerViewHeight, 0, 0);
        toothIcon.setVisibility(View.VISIBLE);

        currentState = DOWN_PULL_REFRESH;

    }

    public void hideFooterView() {
        // Hides the footer and clears isLoadingMore so the next approach to the end can fire
        // onLoadingMore.
        footerView.setPadding(0, -footerViewHeight, 0, 0);
        isLoadingMore = false;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setView(View view) {
        this.view = view;
    }

}
