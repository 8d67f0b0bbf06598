/*
 * Shows the user's AI result history as a paged list with pull-to-refresh and load-more.
 * getListData posts UserID, Index and PageSize through the Retrofit HttpService and handles the
 * reply on the main thread. Page 1 replaces the list and later pages are appended. Index is the
 * shared page cursor: refresh resets it to 1, load-more raises it, and a failed page steps it
 * back. Requests are collected in subscriptions and cancelled in onDestroy.
 */
package com.talrolio.master.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talrolio.master.Adapter.AiResultListAdapter;
import com.talrolio.master.Enity.AiResultListData;
import com.talrolio.master.R;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.talrolio.master.Util.ToastUtil;
import com.talrolio.master.Util.ViewUtil;
import com.example.refreshview.CustomRefreshView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.Result;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AiResultListActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private List<AiResultListData.Data> aiResultList;
    private AiResultListAdapter adapter;
    private CustomRefreshView aiResultRv;
    private TextView titleTv;

    /**
     * One-based page number sent as "Index", and the number of rows asked for per page.
     */
    private int Index = 1;
    private int pageSize = 10;
    /**
     * Tracks the list requests still in flight so onDestroy can cancel them.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ai_result_list);
        initUI();
        initEvent();
        initValue();
    }

    @Override
    void initUI() {
        toolbar = findViewById(R.id.common_toolbar);
        aiResultRv = findViewById(R.id.goods_pass_rv);
        titleTv = findViewById(R.id.common_title_tv);
    }

    @Override
    void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    void initValue() {
        titleTv.setText("历史记录");
        // The list exists before the first request, so onNext can always clear it and add to it.
        aiResultList = new ArrayList<>();
        getListData();
    }

    private void getListData() {
        JSONObject obj = new JSONObject();
        // A JSONException is only printed; the request is still sent with whatever fields were
        // added before it.
        try {
            obj.put("UserID", SPUtils.get(getApplicationContext(), "", "").toString());
            obj.put("Index", Index);
            obj.put("PageSize", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json");
        // The body is the JSON text sent as application/json.
        RequestBody postData = RequestBody.create(JSON, obj.toString());
        // Requests on the IO scheduler and delivers on the main thread, so the list and adapter
        // are only touched there. Requests still running when the screen closes are dropped.
        subscriptions.add(JsonUtil.getRetrofit()
                .getAiResultList(postData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result<AiResultListData>>() {
                    @Override
                    public void onCompleted() {
                        // complete stops the refresh or load-more indicator whether the stream
                        // ends or fails.
                        aiResultRv.complete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport failure here leaves Index where it was, unlike a failed page
                        // handled in onNext.
                        aiResultRv.complete();
                    }

                    @Override
                    public void onNext(Result<AiResultListData> result) {
                        Log.e("AiResult", "AiResult  ");
                        // Any exception, including a missing response or data list, is logged
                        // and shown as an error; a failed page is asked for again next time.
                        try {
                            AiResultListData body = result.response().body();
                            // A null body is only logged: no toast is shown and Index is not
                            // stepped back.
                            if (body == null) {
                                Log.e("AiResult", "AiResult  null");

                            } else {
                                if (body.getStatus() == 200) {
                                    Log.e("AiResult", "AiResult size: " + body.getData().size());
                                    // Page 1 replaces earlier rows; later pages are appended to
                                    // the same list the adapter holds.
                                    if (Index == 1) {
                                        aiResultList.clear();
                                    }
                                    aiResultList.addAll(body.getData());
                                    initAiResultList();
                                    // A short page marks the end. With pageSize 10, a page of 7
                                    // rows stops load-more. A full page of 10 leaves it on, and
                                    // the next page returning 0 rows then stops it.
                                    if (body.getData().size() < pageSize) {
                                        aiResultRv.onNoMore();
                                    }
                                    aiResultRv.complete();
                                } else {
                                    ToastUtil.showMessage(getApplicationContext(), body.getErrorMessage());
                                    // The page is stepped back so the next load-more asks for the
                                    // same page again, and Index never drops below 1.
                                    if (Index > 1) {
                                        Index--;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("AiResult", "ex:" + ex.toString());
                            ToastUtil.showMessage(getApplicationContext(), "程序异常，稍后再试！");
                            if (Index > 1) {
                                Index--;
                            }
                        }
                    }
                }));
    }

    private void initAiResultList() {
        // The adapter wraps aiResultList itself, so after the first page a data-change notice is
        // enough to redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new AiResultListAdapter(aiResultList);
            aiResultRv.setAdapter(adapter);
            aiResultRv.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.message_text));
            aiResultRv.setCreateView(ViewUtil.getEmptyView("暂无放行单", this));
            // The refresh and load-more listener is attached only once the first successful page
            // has arrived.
            aiResultRv.setOnLoadListener(new CustomRefreshView.OnLoadListener() {
                @Override
                public void onRefresh() {
                    Index = 1;
                    getListData();
                }

                @Override
                public void onLoadMore() {
                    Index++;
                    getListData();
                }
            });
        }
    }

    /**
     * Also runs right after onCreate, so page 1 is requested twice on launch. The second response
     * replaces the first. Coming back to the screen starts again from page 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Index = 1;
        getListData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their callbacks do not touch the destroyed views; in RxJava,
        // a CompositeSubscription that has been unsubscribed also cancels anything added to it
        // later.
        subscriptions.unsubscribe();
    }
}
