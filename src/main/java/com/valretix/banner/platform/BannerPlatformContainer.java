/*
 * Creates banner platforms from server configuration, records which platforms each block may use,
 * and decides which of them may load or show. Platforms are built once through BannerFactory and
 * shared, so a platform already known by its key and block id is reused for every block that lists
 * it. Each platform has a daily show limit held in memory per platform id. The day's show count
 * and the day of the last counted show are kept through PrefUtil. Callers run createPlatforms
 * first; getNoBindPlatforms, bind and unbind then drive loading, and getReadyPlatforms and
 * increaseShowCount drive showing.
 */
package com.valretix.banner.platform;

import android.text.TextUtils;

import com.valretix.adutil.network.ReportHelper;
import com.valretix.banner.bean.BannerExtraParams;
import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.PrefUtil;
import com.valretix.factory.BannerFactory;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description : 横幅广告容器，负责管理广告平台，只有该类可以创建平台
 * PackageName : com.valretix.banner.platform
 */

public class BannerPlatformContainer {

    private static final String TAG = "ValretixAds_BannerPlatformContainer";

    private BlockPlatformMap<BaseBannerPlatform> mBlockPlatformMap = new BlockPlatformMap<>();
    /**
     * The same relation per block and strategy type, so that parsing one type doesn't take the
     * other type's platforms for stale ones.
     */
    private BlockPlatformMap<BaseBannerPlatform> mTypedBlockPlatformMap = new BlockPlatformMap<>();
    /**
     * A limit of 0 means no limit. A platform with no entry fails every limit check.
     */
    private Map<String, Integer> mPlatformIdToShowLimit = new HashMap<>();

    public BannerPlatformContainer() {}

    private String generateCountKey(String platformId) {
        return platformId + "ShowCount";
    }

    /**
     * Null parts become empty strings, so a bean with missing fields still yields a lookup key.
     */
    private String generateId(String appKey, String blockId) {
        appKey = appKey == null ? "" : appKey;
        blockId = blockId == null ? "" : blockId;
        return BaseBannerPlatform.generateId(appKey, blockId);
    }

    private String generateTimeKey(String platformId) {
        return platformId + "TimeKey";
    }

    /**
     * Encodes today as month times 100 plus day, using Calendar's zero-based month. For example,
     * 15 March gives 2*100+15 = 215. The value only names a day within a year, which is all
     * isNextDay compares.
     */
    private int getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) * 100;
        int day = calendar.get(Calendar.DATE);
        return month + day;
    }

    /**
     * A new day is detected when today's value differs from the one stored by the last counted
     * show, so 1 January after 31 December is one too. A platform with no stored value reads 0,
     * which counts as a new day.
     */
    private boolean isNextDay(String platformId) {
        int timeStamp = getTimeStamp();
        int lastTimeStamp = PrefUtil.getInt(generateTimeKey(platformId), 0);
        return timeStamp != lastTimeStamp;
    }

    /**
     * 没有超过展示次数
     * @param platformId 平台ID
     * @return true: 可以展示，false: 不能展示
     */
    private boolean isNoOverLimit(String platformId) {
        Integer showLimit = mPlatformIdToShowLimit.get(platformId);
        if (showLimit == null) {
            LogUtil.e(TAG, "No showLimit config [id=" + platformId + "]");
            return false;
        } else if (showLimit == 0) {
            return true;
        }
        // The count is reset on the first check of a new day. The stored day is written only by
        // increaseShowCount, so until a show is counted, each check resets a count that is already
        // 0.
        if (isNextDay(platformId)) {
            PrefUtil.putInt(generateCountKey(platformId), 0);
        }
        // Example with limit 3: counts 0, 1 and 2 pass. Once three shows have been counted today,
        // the platform is held back and the limit event is reported.
        boolean pass = PrefUtil.getInt(generateCountKey(platformId), 0) < showLimit;
        if (!pass) {
            ReportHelper.Builder builder = new ReportHelper.Builder()
                    .setBlockId(getPlatform(platformId).getLockOurBlockId())
                    .setEventType("1706");
            ReportHelper.getInstance().reportBanner(builder);
            LogUtil.i(TAG, "Platform showLimit no pass [id=" + platformId + "]");
        }
        return pass;
    }

    /**
     * 广告平台与blockId 绑定（启动广告资源）
     */
    public void bind(String ourBlockId, String platformId) {
        // Binding needs three things: the platform exists, it is related to this block, and no
        // block holds it yet. Otherwise the request is only logged, so a platform already held by
        // a block keeps that holder.
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        // 判断平台与OurBlockId是否有关系，再判断平台是否可被加载，也就是平台是否被绑定
        if (platform != null &&
                mBlockPlatformMap.getPlatformIdsCopy(ourBlockId).contains(platformId) && platform.isNoBind()) {
            platform.bind(ourBlockId);
        } else {
            LogUtil.w(TAG, "Can't bind " + platformId);
        }
    }

    /**
     * 判断是否包含该ourBlockId对应的广告平台
     */
    public boolean containBlock(String ourBlockId) {
        return mBlockPlatformMap.containBlock(ourBlockId);
    }

    /**
     * 创建广告平台，并维护与ourBlockId的依赖关系
     */
    public void createPlatforms(String blockId, Set<BannerPlatformBean> beanSet) {
        if (TextUtils.isEmpty(blockId) || beanSet == null) {
            return;
        } else if (beanSet.isEmpty()) {
            LogUtil.i(TAG, "There is no configuration information that can be used to create platforms");
            return;
        }
        BaseBannerPlatform platform;
        BannerExtraParams extraParams = new BannerExtraParams();
        String thirdName;
        String thirdAppKey;
        String thirdAppSecret;
        String thirdBlockId;
        String typedBlockId = blockId + beanSet.iterator().next().getType(); // every bean of one call has one type
        Set<String> platformIdSet = mTypedBlockPlatformMap.getPlatformIdsCopy(typedBlockId); // 当前一起被创建的平台有那些
        // The loop removes each configured platform from platformIdSet. The set ends up holding
        // only the platforms this block and type had before but no longer lists.
        for (BannerPlatformBean bean : beanSet) {
            thirdName = bean.getThirdName();
            thirdAppKey = bean.getThirdAppKey();
            thirdAppSecret = bean.getThirdAppSecret();
            thirdBlockId = bean.getThirdBlockId();
            // An existing platform is reused as it is, and only a newly built one receives the
            // interval. The show limit is refreshed in both cases below.
            platform = mBlockPlatformMap.getPlatformById(generateId(thirdAppKey, thirdBlockId));
            if (platform == null) {
                platform = BannerFactory.get().createBanner(thirdName, thirdAppKey, thirdAppSecret, thirdBlockId);
                if (platform == null) {
                    LogUtil.w(TAG, "Can't create platform " + thirdName);
                    // A platform the factory can't build is skipped and gets no place in either
                    // map.
                    continue;
                } else {
                    extraParams.setInterval(bean.getInterval());
                    platform.setExtraParams(extraParams);
                }
            }
            platformIdSet.remove(platform.getId());
            mPlatformIdToShowLimit.put(platform.getId(), bean.getShowLimit());
            mBlockPlatformMap.putPlatform(blockId, platform);
            mTypedBlockPlatformMap.putPlatform(typedBlockId, platform);
        }
        // Example: the block had A and B for this type, and the new config lists A and C. B is
        // left in the set and loses its relationship in both maps, while its platform object stays
        // registered by id.
        for (String id : platformIdSet) {
            mTypedBlockPlatformMap.removeRelationship(typedBlockId, id);
            mBlockPlatformMap.removeRelationship(blockId, id); // 将这写平台与blockId的依赖关系移除
        }
    }

    public Set<BaseBannerPlatform> getNoBindPlatforms(String ourBlockId) {
        Set<BaseBannerPlatform> originalPlatforms = getPlatforms(ourBlockId);
        Set<BaseBannerPlatform> filterPlatforms = new HashSet<>();
        for (BaseBannerPlatform platform : originalPlatforms) {
            // A platform qualifies if no block holds it, or if this block already holds it and it
            // is still under today's limit. One held by another block is left out.
            if (platform.isNoBind() || (platform.isBindByBlock(ourBlockId) && isNoOverLimit(platform.getId()))) {
                filterPlatforms.add(platform);
            } else {
                LogUtil.d(TAG, platform.getId() + " had already been bind");
            }
        }
        return filterPlatforms;
    }

    public BaseBannerPlatform getPlatform(String platformId) {
        return mBlockPlatformMap.getPlatformById(platformId);
    }

    /**
     * 根据平台ID获取平台类名
     */
    public String getPlatformClassName(String platformId) {
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        return platform == null ? "" : platform.getClass().getSimpleName();
    }

    /**
     * 根据ourBlockId获取与之依赖的广告平台
     */
    public Set<BaseBannerPlatform> getPlatforms(String ourBlockId) {
        return mBlockPlatformMap.getPlatforms(ourBlockId);
    }

    /**
     * 获取就绪的平台列表
     * <p>
     * 就绪的标准：
     * 1、在平台容器中有创建过该平台
     * 2、平台调用sdk的load接口没有出现错误
     * 3、平台没有超过当天的展示次数
     */
    public Set<BaseBannerPlatform> getReadyPlatforms(String ourBlockId) {
        // A platform is ready only while this block holds it and its status is 11. The limit check
        // runs last, so its limit report is sent only for such platforms.
        Set<BaseBannerPlatform> originalPlatforms = getPlatforms(ourBlockId);
        Set<BaseBannerPlatform> readyPlatforms = new HashSet<>();
        // 1、在平台容器中有创建过该平台
        for (BaseBannerPlatform platform : originalPlatforms) {
            // 2、平台调用sdk的load接口没有出现错误 && 3、平台没有超过当天的展示次数
            if (platform.isBindByBlock(ourBlockId) && platform.getStatus() == 11
                    && isNoOverLimit(platform.getId())) {
                readyPlatforms.add(platform);
            }
        }
        return readyPlatforms;
    }

    public void increaseShowCount(String platformId) {
        Integer showLimit = mPlatformIdToShowLimit.get(platformId);
        // Platforms with no limit or no entry are not counted. The day is stored along with the
        // count, so isNextDay sees today on the next check and stops resetting.
        if (showLimit == null || showLimit == 0)
            return;
        PrefUtil.putInt(generateTimeKey(platformId), getTimeStamp());
        int count = PrefUtil.getInt(generateCountKey(platformId), 0);
        PrefUtil.putInt(generateCountKey(platformId), ++count);
    }

    /**
     * 广告平台与blockId解绑
     */
    public void unbind(String platformId) {
        // Unbinding goes by platform id alone, whichever block holds the platform.
        BaseBannerPlatform platform = mBlockPlatformMap.getPlatformById(platformId);
        if (platform != null) {
            platform.unbind();
        } else {
            LogUtil.w(TAG, "platform is null");
        }
    }
}
