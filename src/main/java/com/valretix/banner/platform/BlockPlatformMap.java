/*
 * Keeps a many-to-many relation between our block ids and platform ids, beside one map from
 * platform id to platform instance, so a platform shared by several blocks is stored only once.
 * Readers get fresh sets that they may change without touching the maps.
 */
package com.valretix.banner.platform;

import android.support.annotation.NonNull;

import com.valretix.common.utils.LogUtil;
import com.valretix.platform.core.IPlatform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Description : 隐藏业务中重复的代码
 */

public class BlockPlatformMap<Platform extends IPlatform> {

    private static final String TAG = "ValretixAds_BlockPlatformMap";
    /**
     * 因为同一个平台，可能拥有不同的广告放置ID对应其信息，所以将两者进行区别开来
     */
    private Map<String, Set<String>> ourBlockToPlatformId = new HashMap<>();
    private Map<String, Platform> platIdToPlatform = new HashMap<>();

    public BlockPlatformMap() {}

    public boolean containBlock(String ourBlockId) {
        // A block stays contained once it has been put, even after removeRelationship empties its
        // set.
        return ourBlockToPlatformId.keySet().contains(ourBlockId);
    }

    public Set<String> getAllOurBlockIds() {
        return new HashSet<>(ourBlockToPlatformId.keySet());
    }

    public Set<Platform> getAllPlatforms() {
        return new HashSet<>(platIdToPlatform.values());
    }

    public Platform getPlatformById(String platId) {
        return platIdToPlatform.get(platId);
    }

    public Set<String> getPlatformIdsCopy(String ourBlockId) {
        Set<String> idSet = new HashSet<>();
        if (ourBlockToPlatformId.get(ourBlockId) != null) {
            idSet.addAll(ourBlockToPlatformId.get(ourBlockId));
        }
        return idSet;
    }

    /**
     * Ids whose platform is missing, or was set to null by removePlatform, are skipped.
     */
    public Set<Platform> getPlatforms(@NonNull String ourBlockId) {
        Set<Platform> set = new HashSet<>();
        Set<String> platIds = ourBlockToPlatformId.get(ourBlockId);
        if (platIds != null) {
            for (String id : platIds) {
                if (platIdToPlatform.get(id) != null)
                    set.add(platIdToPlatform.get(id));
            }
        }
        return set;
    }

    public void putPlatform(String ourBlockId, @NonNull Platform platform) {
        // The first instance stored for an id is kept. A later instance with the same id only adds
        // the relationship.
        if (platIdToPlatform.get(platform.getId()) == null) {
            platIdToPlatform.put(platform.getId(), platform);
        } else {
            LogUtil.d(TAG, platform.getId() + " was been created");
        }
        if (ourBlockToPlatformId.get(ourBlockId) == null) {
            ourBlockToPlatformId.put(ourBlockId, new HashSet<String>());
        }
        ourBlockToPlatformId.get(ourBlockId).add(platform.getId());
    }

    public void removePlatform(Platform platform) {
        for (String blockId : ourBlockToPlatformId.keySet()) {
            removeRelationship(blockId, platform.getId());
        }
        // The id stays as a key with a null value, so getPlatformById returns null and
        // getPlatforms skips it.
        if (platIdToPlatform.get(platform.getId()) != null)
            platIdToPlatform.put(platform.getId(), null);
    }

    public void removeRelationship(String ourBlockId, String platformId) {
        Set<String> set = ourBlockToPlatformId.get(ourBlockId);
        if (set != null)
            set.remove(platformId);
    }
}
