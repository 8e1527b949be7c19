package com.valretix.adutil.parser;

import org.json.JSONObject;

/**
 * The server part of an aggregation config. A config must carry it; none of its values is used.
 */
public class ServerInfo {

    /**
     * Nothing is read; only the presence of the object matters.
     */
    public void decode(JSONObject json) {
    }
}
