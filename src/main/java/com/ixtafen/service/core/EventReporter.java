/*
 * Sends analytics events through an optional data agent library, or logs an error when that
 * library is absent.
 */
package com.ixtafen.service.core;

import com.ixtafen.lib.log.IxtafenLog;
import com.fineboost.sdk.dataacqu.YFDataAgent;

import java.util.Map;

import util.ClassUtils;

/**
 * 基础数据埋点类。
 */
public abstract class EventReporter {

    /**
     * Checked once when the class loads, so every later call takes the same branch.
     */
    private static final boolean hasYFDataAgent = ClassUtils.isClassPresent("com.fineboost.sdk.dataacqu.YFDataAgent");

    public static void logEvent(String eventName, Map eventKey) {
        if (hasYFDataAgent) {
            AgentHolder.logEvent(eventName, eventKey);
        } else {
            IxtafenLog.e("未接入EASPro，无法进行埋点");
        }
    }

    /**
     * Only reached after the presence check, so the agent class is resolved only when it exists;
     * the agent is fetched on the first event and reused after that.
     */
    private static abstract class AgentHolder {
        private static YFDataAgent agent;
        public static void logEvent(String eventName, Map eventKey) {
            initAgent();
            if (agent != null) {
                agent.event(eventName, eventKey);
                IxtafenLog.logEvent("EasPro-多实例", eventName, eventKey);
            }
        }
        private static void initAgent() {
            if (agent == null) {
                agent = YFDataAgent.sharedInstance("YOUR_EASPRO_APP_KEY");
            }
        }
    }
}
