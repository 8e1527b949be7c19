/*
 * Drives the banner lifecycle for each block: it parses configuration into strategies and
 * platforms, starts loads, chooses a ready platform to show, and unbinds platforms as their status
 * changes. Platform state lives in the shared BannerPlatformContainer. The app's listeners are
 * handed to BannerListenerReceiver before load or show is called, so platform events can reach
 * them. The processor also subscribes to PlatformStatusListener itself. There it frees platforms
 * after failed loads, failed shows and closes, and counts shows toward the daily limit. A block
 * must be parsed before loadAd; otherwise loadAd fails with 4001.
 */
package com.valretix.banner.platform;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.valretix.ValretixBannerAd;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.utils.CheckPlugin;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.banner.strategy.BannerChooseStrategy;
import com.valretix.banner.strategy.StrategyType;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.core.ClientProperties;
import com.valretix.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;
import com.valretix.platform.core.PlatformStatusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description : 并不是真正意义上的连接管理器，用来分发广告，解绑广告资源
 * PackageName : com.valretix.banner.platform
 */

public class BannerPlatformProcessor implements PlatformStatusListener.IReceiver {

    private static final String TAG = "ValretixAds_BannerPlatformProcessor";
    private BannerPlatformContainer mPlatformContainer;
    private BannerListenerReceiver mListenerReceiver;
    /**
     * One strategy per type, shared by every block parsed with that type. refreshConfig replaces
     * its configuration on each parse.
     */
    private Map<StrategyType, BannerChooseStrategy.Strategy> mStrategies = new HashMap<>();
    /**
     * Holds blocks parsed with any type. A block parsed once skips later parses, even of another
     * type, unless force is set.
     */
    private Set<String> mOurBlockIdInit = new HashSet<>();

    public BannerPlatformProcessor(BannerPlatformContainer platformContainer,
                                   BannerListenerReceiver listenerReceiver) {
        mPlatformContainer = platformContainer;
        mListenerReceiver = listenerReceiver;
        PlatformStatusListener.get().subscribe(this);
    }

    /**
     * 网络连接是否错误，如果错误则打印log并上报
     */
    private boolean isNetworkWrong() {
        // Without an application context the network is treated as fine, so loading goes ahead.
        if (ClientProperties.sApplicationContext == null) {
            LogUtil.e(TAG, "ClientProperties.sApplicationContext is null!!");
            return false;
        } else if (!ContextUtil.isNetworkConnected(ClientProperties.sApplicationContext)) {
            LogUtil.w(TAG, "Network connection failed");
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setEventType("1703");
            ReportHelper.getInstance().reportBanner(builder);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 服务器返回配置信息后，根据不同策略来选择和展示广告
     */
    public void chooseAndShow(@NonNull String ourBlockId, @NonNull ViewGroup container, @NonNull Activity activity,
                              @NonNull ValretixBannerAd.AdInteractionListener listener) {
        /* 获取就绪的合法广告平台 */
        Set<BaseBannerPlatform> readyPlatforms = mPlatformContainer.getReadyPlatforms(ourBlockId);
        if (readyPlatforms.isEmpty()) {
            LogUtil.w(TAG, "You can't call show() because no platform is ready, [blockId = " + ourBlockId + "]");
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(ourBlockId)
                    .setEventType("1702");
            ReportHelper.getInstance().reportBanner(builder);
            listener.onAdError(ourBlockId, 1001, "No AD ready.");
            return;
        }
        /* 根据不同策略，选择使用的广告平台 */
        BaseBannerPlatform platform = null;
        // The Prior strategy is asked first. Normal is used only when Prior is absent or returns
        // null.
        BannerChooseStrategy.Strategy priorStrategy = mStrategies.get(StrategyType.Prior);
        if (priorStrategy != null) {
            platform = priorStrategy.choose(readyPlatforms);
        }
        BannerChooseStrategy.Strategy normalStrategy = mStrategies.get(StrategyType.Normal);
        if (platform == null && normalStrategy != null) {
            platform = normalStrategy.choose(readyPlatforms);
        }
        /* 开始调用该平台的show */
        if (platform != null) {
            LogUtil.i(TAG, "choose platform : " + platform.getClass().getSimpleName());
            // The show receiver is registered before show so the platform's display events find
            // it.
            mListenerReceiver.registerShowReceiver(platform.getId(), ourBlockId, listener); // 添加监听
            platform.show(container, activity);
        } else {
            listener.onAdError(ourBlockId, 1001, "No AD ready.");
            LogUtil.w(TAG, "No ad can be chosen");
        }
    }

    public String getSDKList() {
        return BannerFactory.get().getAdsList();
    }

    public boolean isParse(String ourBlockId) {
        return mOurBlockIdInit.contains(ourBlockId);
    }

    /**
     * 是否有就绪的广告平台存在
     *
     * @param ourBlockId 广告位ID
     * @return true：你可以去调用show；false: 你只能去调用load
     */
    public boolean isReady(String ourBlockId) {
        return !mPlatformContainer.getReadyPlatforms(ourBlockId).isEmpty();
    }

    /**
     * 因为平台采用多线程去加载，所以我们使用AdLoadListener作为回调，但是不要
     * 在广告平台调用load后立即调用该方法，因为AdLoadListener在couldShow作为判断时，
     * 并不能保证可以展示成功。
     *
     * @param blockId  应用平台分配的唯一ID
     * @param activity 上下文
     * @param listener 回调接口
     */
    public void loadAd(String blockId, Activity activity, @NonNull ValretixBannerAd.AdLoadListener listener) {
        // An unparsed block fails with 4001 and a lost network with 3002; both return before any
        // platform is bound.
        if (!mPlatformContainer.containBlock(blockId)) {
            listener.onAdLoadFailed(blockId, 4001, "Unknown blockId[" + blockId + "]");
            return;
        } else if (isNetworkWrong()) { // 广告请求失败时，网络连接错误，return
            listener.onAdLoadFailed(blockId, 3002, "Network disconnect");
            return;
        }
        /* 获取没有被其他放置使用的广告平台 */
        Set<BaseBannerPlatform> platforms = mPlatformContainer.getNoBindPlatforms(blockId);
        if (platforms.isEmpty()) { // 所有广告平台资源已被其他广告占用
            LogUtil.w(TAG, "All of the platforms resource have been locked or the block ["
                    + blockId + "] configure nothing.");
            listener.onAdLoadFailed(blockId, 1001, "No AD ready.");
            return;
        }
        /* 给生成的对象注册监听 */
        mListenerReceiver.registerLoadReceiver(blockId, listener, platforms.size());
        /* 广告平台绑定blockId；广告平台加载资源 */
        for (BaseBannerPlatform p : platforms) { // 循环加载广告平台
            // Each platform is bound to this block before load, so it no longer counts as free for
            // another block. The load receiver was given platforms.size(), so failure reaches the
            // app only after all of them fail.
            LogUtil.i(TAG, "load " + p.getClass().getSimpleName());
            mPlatformContainer.bind(blockId, p.getId());
            p.load(activity);
        }
    }

    /**
     * 解析服务器传回配置，创建平台，设置策略
     *
     * @param ourBlockId  广告位ID
     * @param type        扔给strategyClass去解析，不同类型拥有不同的解析方式
     * @param configBeans 配置内容
     * @param force       是否强制更新一遍信息
     */
    public void parseBlockConfig(String ourBlockId, StrategyType type, Set<BannerPlatformBean> configBeans,
                                 boolean force) {
        // Without force, a block that was already parsed keeps its platforms and strategy
        // configuration.
        if (!force && isParse(ourBlockId)) {
            return;
        }
        LogUtil.i(TAG, "Create platforms [type = " + type + "]");
        BannerChooseStrategy.Strategy strategy = mStrategies.get(type);
        if (strategy == null) {
            strategy = BannerChooseStrategy.Factory.createStrategy(type);
            mStrategies.put(type, strategy);
        }
        // The strategy is refreshed before the platforms are created, and the block is marked as
        // parsed only afterwards.
        strategy.refreshConfig(configBeans);
        mPlatformContainer.createPlatforms(ourBlockId, configBeans);
        mOurBlockIdInit.add(ourBlockId);
    }

    @Override
    public void receiveLoadStatus(PlatformStatusListener.StatusBean bean) {
        String platformId = bean.getPlatformId();
        String ourBlockId = bean.getOurBlockId();
        BaseBannerPlatform platform = mPlatformContainer.getPlatform(platformId);
        switch (bean.getLifeCode()) {
            case 10:
                CheckPlugin.get().reportCache(platform, "加载");
                break;
            case 11:
                CheckPlugin.get().reportCache(platform, "就绪");
                break;
            // On code 12 the platform is unbound so that getNoBindPlatforms offers it to the next
            // load.
            case 12:
                CheckPlugin.get().reportCache(platform, "失败", bean.getMsg());
                LogUtil.d(TAG, "unbind " + ourBlockId + " " + platformId);
                mPlatformContainer.unbind(platformId); // load 阶段失败资源不绑定
                break;
        }
    }

    @Override
    public void receiveShowStatus(PlatformStatusListener.StatusBean bean) {
        switch (bean.getLifeCode()) {
            // Code 13 counts a show toward the platform's daily limit. Codes 14 and 16 unbind the
            // platform so it is free to load again.
            case 13:
                mPlatformContainer.increaseShowCount(bean.getPlatformId());
                break;
            case 14:
            case 16:
                LogUtil.d(TAG, "unbind " + bean.getOurBlockId() + " " + bean.getPlatformId());
                mPlatformContainer.unbind(bean.getPlatformId());
                break;
        }
    }

    /**
     * 释放广告资源
     */
    public void releaseAdResource(String ourBlockId) {
        // Every platform related to the block is unbound, without checking which block holds it.
        Set<BaseBannerPlatform> platforms = mPlatformContainer.getPlatforms(ourBlockId);
        for (BaseBannerPlatform p : platforms) {
            p.unbind();
        }
    }
}
