/*
 * Base for one third-party banner block. It carries an id built from the app key and the third
 * block id, the block of ours that currently holds it, and the last life code it reported.
 * Subclasses call setStatus for each event, and each status is published with whichever block is
 * bound at that moment, so binding before a load decides which block the load's events are
 * credited to.
 */
package com.valretix.platform.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.valretix.banner.bean.BannerExtraParams;
import com.valretix.platform.core.IPlatform;
import com.valretix.platform.core.PlatformStatusListener;

/**
 * One third-party banner block. It is bound to one of our blocks while it loads and shows for
 * it, and hands each of its statuses, with that block, to PlatformStatusListener.
 */
public abstract class BaseBannerPlatform implements IPlatform {

    private final String mId;
    private final String mThirdBlockId;
    /**
     * Null means the platform is free; within this class only bind and unbind write it.
     */
    private String mLockOurBlockId;
    private int mStatus;
    private BannerExtraParams mExtraParams;

    protected BaseBannerPlatform(String appKey, String thirdBlockId) {
        mId = generateId(appKey, thirdBlockId);
        mThirdBlockId = thirdBlockId;
    }

    /**
     * Null parts become empty strings, so generateId("key", null) gives "key_", and
     * generateId("key", "p1") gives "key_p1".
     */
    public static String generateId(String appKey, String blockId) {
        return (appKey == null ? "" : appKey) + "_" + (blockId == null ? "" : blockId);
    }

    @Override
    public String getId() {
        return mId;
    }

    protected String getThirdBlockId() {
        return mThirdBlockId;
    }

    public void bind(String ourBlockId) {
        mLockOurBlockId = ourBlockId;
    }

    public void unbind() {
        mLockOurBlockId = null;
    }

    public boolean isNoBind() {
        return mLockOurBlockId == null;
    }

    /**
     * A null block id never matches, even when the platform is free.
     */
    public boolean isBindByBlock(String ourBlockId) {
        return ourBlockId != null && ourBlockId.equals(mLockOurBlockId);
    }

    public String getLockOurBlockId() {
        return mLockOurBlockId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setExtraParams(BannerExtraParams extraParams) {
        mExtraParams = extraParams;
    }

    /**
     * The code is stored before publishing, so a receiver that reads getStatus during publish
     * already sees the new code.
     */
    protected void setStatus(int lifeCode, String msg) {
        mStatus = lifeCode;
        PlatformStatusListener.get().publish(
                new PlatformStatusListener.StatusBean(mLockOurBlockId, mId, lifeCode, msg));
    }

    public abstract void load(Activity activity);

    public abstract void show(ViewGroup container, Activity activity);
}
