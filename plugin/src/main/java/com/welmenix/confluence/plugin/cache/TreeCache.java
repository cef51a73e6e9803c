/*
 * Stores one artefact group tree as JSON text with its creation time in milliseconds; getTree
 * reparses the text on each call, and getLastUpdated feeds the 30-second recache check in
 * readyToCache.
 */
package com.welmenix.confluence.plugin.cache;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class TreeCache implements Serializable {
    //Definition of serial version ID
    private static final long serialVersionUID = -3084392764045308553L;

    // Private Properties
    private String m_sTree;
    private long m_lLastUpdated;

    public TreeCache(final String sTree) {
        m_sTree = sTree;
        m_lLastUpdated = new Date().getTime();
    }

    public JSONObject getTree() {
        return new JSONObject(m_sTree);
    }

    public Date getLastUpdated() {
        return new Date(m_lLastUpdated);
    }
}
