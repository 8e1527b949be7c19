/*
 * Callback that receives the id of the block whose config request has finished.
 */
package com.valretix.listener;

public interface AdConfigRequestListener {

    void onFinished(String blockId);
}
