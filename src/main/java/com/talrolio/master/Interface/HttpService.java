/*
 * Retrofit endpoint declarations: each method POSTs the given raw body to a relative path and
 * returns an RxJava Observable, the list call wrapping its parsed response in a Result.
 */
package com.talrolio.master.Interface;

import com.talrolio.master.Enity.AiResultListData;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava.Result;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface HttpService {
    @POST("Discover/CheckVersion")
    Observable<ResponseBody> update(
            @Body RequestBody body);
    @POST("Discover/GetAiResultList")
    Observable<Result<AiResultListData>> getAiResultList(
            @Body RequestBody body);
}
