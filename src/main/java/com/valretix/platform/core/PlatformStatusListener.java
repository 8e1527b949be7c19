/*
 * Process-wide hub that hands each platform StatusBean to every subscriber, routing by life code:
 * codes up to 12 go to receiveLoadStatus and higher codes go to receiveShowStatus. Subscribers
 * live in a CopyOnWriteArrayList, so one can be added while a publish is iterating without a
 * ConcurrentModificationException, though that running publish does not reach it. There is no
 * unsubscribe; TestSupport empties the list by reflection between tests.
 */
package com.valretix.platform.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each platform status to every subscriber. Life codes 10 loading, 11 loaded and 12 load
 * failed are load statuses; 13 displayed, 14 show failed, 15 clicked and 16 closed are show
 * statuses.
 */
public class PlatformStatusListener {

    private static final PlatformStatusListener INSTANCE = new PlatformStatusListener();

    private final List<IReceiver> mReceivers = new CopyOnWriteArrayList<>();

    public static PlatformStatusListener get() {
        return INSTANCE;
    }

    /**
     * The list allows duplicates, so a receiver subscribed twice gets every status twice.
     */
    public void subscribe(IReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void publish(StatusBean bean) {
        for (IReceiver receiver : mReceivers) {
            // The split is a plain comparison: 12 (load failed) still counts as a load status, 13
            // (displayed) is a show status, and any code below 10 would also be treated as a load
            // status.
            if (bean.getLifeCode() <= 12) {
                receiver.receiveLoadStatus(bean);
            } else {
                receiver.receiveShowStatus(bean);
            }
        }
    }

    public interface IReceiver {

        void receiveLoadStatus(StatusBean bean);

        void receiveShowStatus(StatusBean bean);
    }

    public static class StatusBean {

        private final String ourBlockId;
        private final String platformId;
        private final int lifeCode;
        private final String msg;

        public StatusBean(String ourBlockId, String platformId, int lifeCode, String msg) {
            this.ourBlockId = ourBlockId;
            this.platformId = platformId;
            this.lifeCode = lifeCode;
            this.msg = msg;
        }

        public String getOurBlockId() {
            return ourBlockId;
        }

        public String getPlatformId() {
            return platformId;
        }

        public int getLifeCode() {
            return lifeCode;
        }

        public String getMsg() {
            return msg;
        }
    }
}
