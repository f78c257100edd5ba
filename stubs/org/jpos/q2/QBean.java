/*
 * Stand-in for jPOS's org.jpos.q2.QBean (jPOS may not be used here): the lifecycle that a bean's
 * host drives.
 */
package org.jpos.q2;

/**
 * Unlike jPOS's QBean, this stub declares no state constants, so getState values are unnamed.
 */
public interface QBean {

    void init() throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;

    int getState();

    String getStateAsString();
}
