/*
 * Retrofit service declarations: two POST calls return advertisement data as FmAD, one with the
 * module name put into the path, and a GET loads a per-company LinkConfig JSON file.
 */
package com.talsaza.femas.common.api;

import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.LinkConfig;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BusinessApi {
    /**
     * 获取全部广告
     */
    @POST("department/service/key/advertisementService/getAll")
    Call<FmAD> getAllAdvertisement();

    /**
     * 获取活动轮播图片
     */
    @POST("{module}/service/key/eventService/getEventPics")
    Call<FmAD> getEventPics(@Path("module") String module);

    /**
     * 获取链接配置
     */
    @GET("{company}/link_config.json")
    Call<LinkConfig> getLinkConfig(@Path("company") String company);
}
