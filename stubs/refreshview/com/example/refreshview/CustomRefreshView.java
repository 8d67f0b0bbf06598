/*
 * Stacks a vertical RecyclerView inside a SwipeRefreshLayout and adds the create view to this
 * FrameLayout beside it. The loading flag set on a load-more call is cleared only by complete(),
 * and noMore only by a pull-down refresh. The create view's visibility is recomputed from the
 * adapter's item count in setCreateView and whenever the adapter calls onChanged.
 */
package com.example.refreshview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the outside pull-to-refresh list widget, which can't be had here: a RecyclerView in
 * a SwipeRefreshLayout, with a view shown while the list is empty. Pulling down calls onRefresh;
 * reaching the last item calls onLoadMore once, until complete(), and never after onNoMore()
 * until the next refresh.
 */
public class CustomRefreshView extends FrameLayout {

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final RecyclerView recyclerView;
    private View createView;
    private OnLoadListener onLoadListener;
    private boolean loading;
    private boolean noMore;

    public CustomRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        swipeRefreshLayout.addView(recyclerView);
        addView(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noMore = false;
                if (onLoadListener != null) {
                    onLoadListener.onRefresh();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) view.getLayoutManager();
                int count = manager.getItemCount();
                if (onLoadListener != null && !loading && !noMore && count > 0
                        && manager.findLastVisibleItemPosition() == count - 1) {
                    loading = true;
                    onLoadListener.onLoadMore();
                }
            }
        });
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showCreateView();
            }
        });
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setCreateView(View view) {
        if (createView != null) {
            removeView(createView);
        }
        createView = view;
        addView(view);
        showCreateView();
    }

    public void complete() {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
    }

    public void onNoMore() {
        noMore = true;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    private void showCreateView() {
        boolean empty = recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0;
        if (createView != null) {
            createView.setVisibility(empty ? VISIBLE : GONE);
        }
    }

    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }
}
