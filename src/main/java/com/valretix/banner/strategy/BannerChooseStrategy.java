/*
 * Picks which ready banner platform to show. Factory builds a Strategy from the StrategyType,
 * refreshConfig feeds it beans, and choose is then called with the currently ready platforms. A
 * platform can only be chosen if a bean is stored under its id. A later bean for the same app key
 * and block id replaces the earlier one, and no bean is ever removed.
 */
package com.valretix.banner.strategy;

import com.valretix.banner.bean.BannerPlatformBean;
import com.valretix.platform.banner.BaseBannerPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Chooses the platform to show among the ready ones. Beans are kept by the id of the platform
 * they describe, so the beans of other blocks stay.
 */
public class BannerChooseStrategy {

    public interface Strategy {

        void refreshConfig(Set<BannerPlatformBean> beans);

        /**
         * Null when no ready platform has a bean.
         */
        BaseBannerPlatform choose(Set<BaseBannerPlatform> readyPlatforms);
    }

    public static class Factory {

        public static Strategy createStrategy(StrategyType type) {
            // Any type other than Prior, including null, gives NormalStrategy.
            return type == StrategyType.Prior ? new PriorStrategy() : new NormalStrategy();
        }
    }

    private abstract static class BeanStrategy implements Strategy {

        /**
         * Keyed by BaseBannerPlatform.generateId of the bean's app key and block id. The key must
         * match what platform.getId returns, or choose never finds the bean.
         */
        final Map<String, BannerPlatformBean> mBeans = new HashMap<>();

        @Override
        public void refreshConfig(Set<BannerPlatformBean> beans) {
            for (BannerPlatformBean bean : beans) {
                mBeans.put(BaseBannerPlatform.generateId(bean.getThirdAppKey(), bean.getThirdBlockId()), bean);
            }
        }
    }

    /**
     * The ready platform with the lowest index.
     */
    private static class PriorStrategy extends BeanStrategy {

        @Override
        public BaseBannerPlatform choose(Set<BaseBannerPlatform> readyPlatforms) {
            // Example: ready platforms A with priority 3, B with priority 1 and C without a bean.
            // A is taken first, B replaces it since 1 < 3, C is skipped, and B is returned.
            BaseBannerPlatform chosen = null;
            int priority = Integer.MAX_VALUE;
            for (BaseBannerPlatform platform : readyPlatforms) {
                BannerPlatformBean bean = mBeans.get(platform.getId());
                // The chosen == null check lets a bean with priority Integer.MAX_VALUE still be
                // picked when it is the only one.
                if (bean != null && (chosen == null || bean.getPriority() < priority)) {
                    chosen = platform;
                    priority = bean.getPriority();
                }
            }
            return chosen;
        }
    }

    /**
     * A ready platform drawn at random, weighted by its probability.
     */
    private static class NormalStrategy extends BeanStrategy {

        private final Random mRandom = new Random();

        @Override
        public BaseBannerPlatform choose(Set<BaseBannerPlatform> readyPlatforms) {
            List<BaseBannerPlatform> candidates = new ArrayList<>();
            double total = 0;
            for (BaseBannerPlatform platform : readyPlatforms) {
                BannerPlatformBean bean = mBeans.get(platform.getId());
                if (bean != null) {
                    candidates.add(platform);
                    total += bean.getProbability();
                }
            }
            // Example: weights A 1.0 and B 3.0 give a total of 4.0. A point of 2.5 minus 1.0
            // leaves 1.5, and minus 3.0 it goes negative, so B is returned; B is three times as
            // likely as A.
            double point = mRandom.nextDouble() * total;
            for (BaseBannerPlatform platform : candidates) {
                point -= mBeans.get(platform.getId()).getProbability();
                if (point < 0) {
                    return platform;
                }
            }
            // Reached when there is no candidate, or when zero weights or rounding keep the point
            // from going negative. With all weights 0 the point is 0 and never drops below 0, so
            // the last candidate is returned.
            return candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
        }
    }
}
