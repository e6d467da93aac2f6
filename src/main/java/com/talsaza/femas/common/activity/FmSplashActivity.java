/*
 * Runs the launch screen flow. After the screen resumes it waits, asks for policy consent if
 * needed, then either hands off to a guide-page hook on a new app version or shows a stored ad
 * image with a skip countdown, and finally opens the hybrid H5 main page. Consent also starts a
 * market config request whose callback releases a latch, and enterMainPage waits on that latch for
 * up to 3 seconds before building the version info it passes on. Ad URL, click link and duration
 * live in shared preferences: loadAdImage reads what is already stored, while onADDownLoad
 * rewrites those values asynchronously for a later launch. Subclasses customize the flow through
 * protected hooks such as isCheckAppRule, isShowWindowImage, onAdImageClick, launchUserGuidePage
 * and onADDownLoad.
 */
package com.talsaza.femas.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talsaza.femas.common.R;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.PolicyDialog;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FmSplashActivity extends FmBaseActivity implements IFemasInitListener, IFmPolicyRuleListener {

    private static final String TAG = FmSplashActivity.class.getSimpleName();

    private TextView messageView;
    private ImageView imageView;
    private TextView countdownView;
    private Handler mainHandler;
    /**
     * Seconds left on the ad countdown; seeded from femasAdDuration and decremented once per tick
     * by countdownRunnable.
     */
    private int countdownSeconds;//倒计时
    /**
     * Page to open in the H5 main page, taken from the "uri" extra or, failing that, from the
     * "uri" query parameter of the launching data URI.
     */
    private String targetUri;
    /**
     * True until proceedAfterResume first runs, so repeated onResume calls start the consent flow
     * only once.
     */
    private boolean splashPending;
    /**
     * Raw JSON from the market config callback; it stays null if the callback has not arrived when
     * enterMainPage stops waiting.
     */
    private String marketConfigJson;


    protected String mCurAppVersionName;

    /**
     * Single-count latch released by onMarketUrlCallBack; once released, every later await returns
     * at once.
     */
    private final CountDownLatch marketUrlLatch = new CountDownLatch(1);

    @Override
    protected final boolean isFullScreen() {
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fm_activity_splash;
    }

    @Override
    protected final boolean isKeepScreenOn() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A second launch while the app is already running closes this screen, unless the intent
        // sets is_splash_page to false; a missing extra counts as true.
        if (FmSystemInfoUtil.isAppAlreadyRunning(this) && intent != null
                && intent.getBooleanExtra("is_splash_page", true)) {
            finish();
        }
        if (intent != null) {
            targetUri = intent.getStringExtra("uri");
            if (FmStringUtil.isNullOrEmpty(targetUri)) {
                // from schema
                Uri uri = intent.getData();
                if (uri != null) {
                    targetUri = uri.getQueryParameter("uri");
                }
            }
        }
        mCurAppVersionName = FmSystemInfoUtil.getVersionName(this);
        splashPending = true;
        mainHandler = new Handler(Looper.getMainLooper());
        messageView = findViewById(R.id.fm_message);
        imageView = findViewById(R.id.femas_iv_ad_img);
        if (!isShowWindowImage()) {
            findViewById(R.id.image_welcome).setVisibility(View.VISIBLE);
        }
        countdownView = findViewById(R.id.femas_tv_countdown);
        countdownView.setOnClickListener(this::onSkipClick);
        imageView.setOnClickListener(this::onAdClick);

    }

    /**
     * Skip handler: cancels the pending countdown tick so enterMainPage is not reached twice, then
     * opens the main page immediately.
     */
    private void onSkipClick(View view) {
        // 防点击过快
        if (FmSystemInfoUtil.isFastOperate())
            return;
        mainHandler.removeCallbacks(countdownRunnable);
        enterMainPage();
    }

    private void setMessageText(String tip) {
        messageView.setText(tip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 1 s delay lets the splash render before the flow starts; proceedAfterResume ignores
        // duplicate posts.
        if (splashPending) {
            mainHandler.postDelayed(this::proceedAfterResume, 1000L);
        }
    }

    private void showPolicyIfNeeded() {
        boolean agreement = PolicyDialog.checkPolicyRule(this);
        // The dialog reports back through onPolicyRuleCallBack; when checking is turned off or
        // consent is already recorded, the flow continues as if the user agreed.
        if (isCheckAppRule() && !agreement) {
            // show dialog
            PolicyDialog.show(this, this);
        } else {
            // consent to policy
            onPolicyRuleCallBack(true);
        }
    }

    /**
     * Acts only when a stored ad link exists; a subclass that handles the click and returns true
     * stops the countdown, so that subclass must navigate onward itself.
     */
    private void onAdClick(View v) {
        String adHref = sharedPreferences.getString("femasAdHref", "");
        if (FmStringUtil.isNotEmpty(adHref) && !FmSystemInfoUtil.isFastOperate()) {
            // 用户可自行处理点击事件
            // return true 不在内部处理点击事件，需要手动终止进入首页
            if (onAdImageClick(adHref)) {
                mainHandler.removeCallbacks(countdownRunnable);
            }
        }
    }

    protected boolean onAdImageClick(String adHref) {
        // 默认不进行拦截
        return false;
    }

    /**
     * Called after the agreement has been negotiated, whether the user clicks 'Agree' or 'Refuse'
     *
     * @param agree true - stands for user agree
     */
    @Override
    public void onPolicyRuleCallBack(boolean agree) {
        if (agree) {
            // send AGREE_APP_RULE
            FmBroadcastManager.send(this, "AGREE_APP_RULE", null);
            // Starts the market config request; its result arrives through onMarketUrlCallBack and
            // is awaited in enterMainPage.
            requestMarketUrl(null,null);
            // On a new or first-installed version the guide hook runs instead of the ad; the
            // default null argument goes straight to the main page after 500 ms.
            if (isVersionChanged()) {
                launchUserGuidePage(null);
            } else {
                loadAdImage();
            }
            // With a null call this returns at once; a subclass passes a real request to refresh
            // the stored ad for the next launch.
            onADDownLoad(null);
        } else {
            // exit
            this.finish();
            // Refusal ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    /**
     * On first install the stored value is "", so this stays true until enterMainPage saves the
     * current version name.
     */
    private boolean isVersionChanged() {
        String versionName = sharedPreferences.getString("femas_app_version", "");
        return !versionName.equals(mCurAppVersionName);
    }

    private void proceedAfterResume() {
        // Duplicate posts from repeated onResume calls return here after the first run.
        if (!splashPending) return;

        if (FmSystemInfoUtil.isAppAlreadyRunning(FmSplashActivity.this)
                && getIntent() != null
                && getIntent().getBooleanExtra("is_splash_page", true)) {
            this.finish();
        } else {
            mainHandler.postDelayed(this::showPolicyIfNeeded, 500L);
        }
        splashPending = false;
    }


    protected boolean isCheckAppRule() {
        return true;
    }

    /**
     * 拉的策略配置
     */
    @CallSuper
    @Override
    public final void onMarketUrlCallBack(String configJson) {
        // The config is stored before the count-down so a thread released from the await sees it.
        this.marketConfigJson = configJson;
        marketUrlLatch.countDown();

    }

    /**
     * 进入主界面（H5）
     */
    private void enterMainPage() {
        // Blocks the calling thread (the main thread when posted through mainHandler) for at most
        // 3 s; on timeout the result of await is ignored and the method continues with whatever
        // marketConfigJson holds.
        try {
            // 限制3s
            marketUrlLatch.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Saving the current version here marks the guide as seen, so isVersionChanged is false on
        // later launches.
        boolean isFirstInstall = isVersionChanged();
        if (isFirstInstall) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("femas_app_version", mCurAppVersionName);
            editor.apply();
        }

        int versionCode = FmSystemInfoUtil.getVersionCode(this);
        JSONObject json = FmGsonUtil.fromJson(marketConfigJson);
        // config_url holds a JSON array, read back as its string form and then parsed into the
        // list of config addresses.
        String configUrlJson = json.optString("config_url");
        List<String> configUrl = FmGsonUtil.fromJson(configUrlJson, new TypeToken<List<String>>() {
        }.getType());
        FmAppVersionInfo.Builder builder = new FmAppVersionInfo.Builder("android")
                .currentVersion(mCurAppVersionName)
                .currentReleaseTime("")
                .currentVersionNum(versionCode)
                .ipConfig(configUrl)
                .isFirstInstall(isFirstInstall)
        ;

        // Address fields may sit under a nested "link" object; optJSONObject yields null when
        // "link" is not an object, hence the null check below.
        if (json.has("link")) {
            json = json.optJSONObject("link");
        }
        if (json != null) {
            String ipPush = json.optString("ip_push");
            String ipQuery = json.optString("ip_query");
            String ipDetail = json.optString("ip_detail");
            String ipWarn = json.optString("ip_warn");
            builder.ipPush(ipPush)
                    .ipQuery(ipQuery)
                    .ipDetail(ipDetail)
                    .ipWarn(ipWarn);
        }

        // Only relative paths with no scheme or authority are kept; anything else falls back to
        // index.html. Paths without "html" are moved into index.html's hash: "/home" and "home"
        // become "index.html#/home", and "#/home" becomes "index.html#/home".
        String uri = isLocalPageUri(targetUri) ? targetUri : "index.html";
        if (!uri.contains("html")) {
            uri = uri.startsWith("/") ? "index.html#" + uri : uri.startsWith("#/") ? "index.html" + uri : "index.html#/" + uri;
        }
        // The text between the first and second '#' becomes the index page name, e.g.
        // "index.html#/home" gives "/home"; a plain "index.html" sets none.
        if (uri.contains("#")) {
            String[] arr = uri.split("#");
            if (arr.length > 1) {
                builder.indexPageName(arr[1]);
            }
        }

        String options = "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}";
        launchHybridH5MainPage(uri, builder, options);
    }

    private static boolean isLocalPageUri(String uri) {
        if (FmStringUtil.isNullOrEmpty(uri) || uri.startsWith("\\")) {
            return false;
        }
        Uri parsed = Uri.parse(uri);
        return parsed.getScheme() == null && parsed.getAuthority() == null;
    }

    private void loadAdImage() {
        String url = sharedPreferences.getString("femasAdUrl", "");
        // No stored ad: go to the main page after a short pause.
        if (FmStringUtil.isNullOrEmpty(url)) {
            mainHandler.postDelayed(this::enterMainPage, 500L);
            return;
        }
        // 加载图片
        Glide.with(this).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(TAG, "onLoadFailed: ");
                        // Inside this listener "this" is the listener, so the private helper below
                        // is needed to reach the activity's enterMainPage.
                        mainHandler.postDelayed(this::retryEnterMain, 500L);
                        // Returning true consumes the failure, so adLoadTarget is not told of it.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the bitmap to adLoadTarget, which
                        // starts the countdown.
                        return false;
                    }

                    private void retryEnterMain() {
                        FmSplashActivity.this.enterMainPage();
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(adLoadTarget);
    }


    /**
     * Shows the loaded ad and the skip control, then starts the countdown that leads to the main
     * page.
     */
    private final CustomTarget<Bitmap> adLoadTarget = new CustomTarget<Bitmap>() {

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            imageView.setImageBitmap(resource);
            imageView.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.VISIBLE);
            startCountdown();
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    };

    protected void launchHybridH5MainPage(String uri, FmAppVersionInfo.Builder builder, String options) {
        // The same JSON is saved under two storage keys and also passed as the params extra.
        String version = FmGsonUtil.toJson(builder.build());
        FmStorageManager.save(this, "femas_version_info", version);
        FmStorageManager.save(this, "talsaza_version_info", version);
        Intent intent = new Intent(this, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", version);
        intent.putExtra("options", options);
        // Clearing the task leaves the hybrid page as the only activity in the new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // finish runs in the finally block, so the splash closes even if starting the hybrid page
        // throws.
        try {
            this.startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // destroy this page
            this.finish();
        }
    }

    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Example with duration 3: startCountdown shows "3s", the first tick at 1.5 s shows
            // "2s", the next at 2.5 s shows "1s", and at 3.5 s the count reaches 0 and the main
            // page opens.
            countdownSeconds--;
            if (countdownSeconds <= 0) {
                enterMainPage();
            } else {
                String text = countdownSeconds + "s " + getString(R.string.fm_skip);
                countdownView.setText(text);
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    private void startCountdown() {
        // Removing any pending tick first keeps a second load from running two tick chains.
        mainHandler.removeCallbacks(countdownRunnable);
        // A missing stored duration falls back to 3 seconds.
        countdownSeconds = sharedPreferences.getInt("femasAdDuration", 3);
        String text = countdownSeconds + "s " + getString(R.string.fm_skip);
        countdownView.setText(text);
        // The first tick waits 1.5 s, so the first number shown stays up longer than the rest.
        mainHandler.postDelayed(countdownRunnable, 1500L);
    }

    @Override
    public void onTradeInstrumentsCallBack(List exchanges) {
        IFemasInitListener.super.onTradeInstrumentsCallBack(exchanges);
    }

    /**
     * Both arguments are null in the default consent flow.
     */
    protected void requestMarketUrl(String marketConfigUrl ,IFemasInitListener femasInitInterface) {
        FemasBaseApi.getInstance().requestMarketUrl(marketConfigUrl, this, femasInitInterface);
    }

    /**
     * Posts the text update to the UI thread so callers running off the main thread can use it.
     */
    protected void updateMsgView(String loadText) {
        runOnUiThread(() -> setMessageText(loadText));
    }

    /**
     * @return false to show the welcome image view
     */
    protected boolean isShowWindowImage() {
        return true;
    }

    /**
     * Enqueues the ad request and rewrites the femasAdUrl, femasAdHref and femasAdDuration keys
     * that loadAdImage, onAdClick and startCountdown read.
     */
    protected void onADDownLoad(Call<FmAD> call) {
        if(call == null){
            return;
        }
        call.enqueue(new Callback<FmAD>() {
            @Override
            public void onResponse(Call<FmAD> call, Response<FmAD> response) {
                // A null body leaves the stored ad untouched.
                FmAD ad = response.body();
                if(ad == null){
                    return;
                }
                List<FmAD.AdItem> ads = ad.getData();
                // An empty ad list clears the stored URL so the next launch shows no ad; otherwise
                // only the first item is used.
                if(ads == null || ads.isEmpty()){
                    FmSplashActivity.this.sharedPreferences.edit().remove("femasAdUrl").apply();
                    return;
                }
                FmAD.AdItem item = ads.get(0);
                if(item == null){
                    return;
                }
                String adId = item.getId();
                String adUrl = item.getPicUrl();
                // picUrl is preferred, with adPic as the fallback image address.
                if(TextUtils.isEmpty(adUrl)){
                    adUrl = item.getAdPic();
                }
                // A missing isLink flag counts as linkable.
                boolean needLinkSign = item.getIsLink() == null || "1".equals(item.getIsLink());
                String adHref = item.getLink();
                int adDur = item.getDuration();
                if(FmStringUtil.isNullOrEmpty(adUrl)){
                    FmSplashActivity.this.sharedPreferences.edit().remove("femasAdUrl").apply();
                    return;
                }
                String oldUrl = FmSplashActivity.this.sharedPreferences.getString("femasAdUrl", "");
                // An unchanged image URL returns early, so the link and duration are not rewritten
                // either.
                if(!FmStringUtil.isNullOrEmpty(oldUrl) && adUrl.equals(oldUrl)){
                    return;
                }
                // Preloading into Glide's disk cache while this activity is alive lets the next
                // launch load the image from cache.
                if(!FmSplashActivity.this.isDestroyed() && !FmSplashActivity.this.isFinishing()) {
                    // 预加载
                    Glide.with(FmSplashActivity.this).asBitmap().load(adUrl).listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Log.d(TAG, "onPreLoadFailed: ");
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    Log.d(TAG, "onResourceReady: ");
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .preload();
                }
                FmSplashActivity.this.sharedPreferences.edit().putString("femasAdUrl",adUrl).apply();
                if(needLinkSign){
                    // A link "x" with id "7" is stored as "x?id=7"; with no link only the id is
                    // stored.
                    if(FmStringUtil.isNotEmpty(adHref)) {
                        FmSplashActivity.this.sharedPreferences.edit().putString("femasAdHref",adHref+"?id="+adId).apply();
                    }else{
                        FmSplashActivity.this.sharedPreferences.edit().putString("femasAdHref",adId).apply();
                    }
                }else{
                    FmSplashActivity.this.sharedPreferences.edit().remove("femasAdHref").apply();
                }
                // A non-positive duration removes the key, restoring the 3 s default in
                // startCountdown.
                if(adDur > 0){
                    FmSplashActivity.this.sharedPreferences.edit().putInt("femasAdDuration",adDur).apply();
                }else {
                    FmSplashActivity.this.sharedPreferences.edit().remove("femasAdDuration").apply();
                }

            }

            @Override
            public void onFailure(Call<FmAD> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /************************ FEMAS 用户协议 隐私政策 入口点击回调 ******************************/

    @CallSuper
    @Override
    public void onUserAgreementClick(@NonNull Context context) {
        IFmPolicyRuleListener.super.onUserAgreementClick(context);
    }

    @CallSuper
    @Override
    public void onPrivacyPolicyClick(@NonNull Context context) {
        IFmPolicyRuleListener.super.onPrivacyPolicyClick(context);
    }

    /**
     * Null or empty input skips the guide and opens the main page after 500 ms; otherwise the
     * guide runs for result and onActivityResult continues the flow.
     */
    protected void launchUserGuidePage(int[] imageResIds) {
        if(imageResIds == null || imageResIds.length == 0){
            mainHandler.postDelayed(this::enterMainPage, 500L);
            return;
        }
        Intent intent = new Intent(this, FmUserGuideActivity.class);
        intent.putExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES, imageResIds);
        try {
            // go to user guide page
            this.startActivityForResult(intent,1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the guide returns, including an exit by back press, the flow proceeds to the
        // main page.
        enterMainPage();
    }
}
