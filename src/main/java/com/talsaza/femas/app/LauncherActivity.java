package com.talsaza.femas.app;

import android.content.res.TypedArray;

import com.talsaza.femas.common.activity.FmSplashActivity;
import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import retrofit2.Call;

/**
 * The app's launcher: feeds FmSplashActivity's hooks from the settings (application meta-data):
 * the market config URL, the ad call on the business host and the guide images.
 */
public class LauncherActivity extends FmSplashActivity {

    @Override
    protected void requestMarketUrl(String marketConfigUrl, IFemasInitListener femasInitInterface) {
        if (marketConfigUrl == null) {
            marketConfigUrl = FmSystemInfoUtil.getAppMetaString(this, "FEMAS_MARKET_CONFIG_URL", "");
        }
        super.requestMarketUrl(marketConfigUrl, femasInitInterface);
    }

    @Override
    protected void onADDownLoad(Call<FmAD> call) {
        String host = FmSystemInfoUtil.getAppMetaString(this, "FEMAS_BUSINESS_HOST", "");
        if (call == null && FmStringUtil.isNotEmpty(host)) {
            call = FemasBaseApi.getInstance().retrofitApi(host, BusinessApi.class).getAllAdvertisement();
        }
        super.onADDownLoad(call);
    }

    @Override
    protected void launchUserGuidePage(int[] imageResIds) {
        // FEMAS_GUIDE_IMAGES names an <array> of drawables (android:resource).
        int arrayId = Integer.parseInt(FmSystemInfoUtil.getAppMetaString(this, "FEMAS_GUIDE_IMAGES", "0"));
        if (imageResIds == null && arrayId != 0) {
            TypedArray array = getResources().obtainTypedArray(arrayId);
            imageResIds = new int[array.length()];
            for (int i = 0; i < imageResIds.length; i++) {
                imageResIds[i] = array.getResourceId(i, 0);
            }
            array.recycle();
        }
        super.launchUserGuidePage(imageResIds);
    }
}
