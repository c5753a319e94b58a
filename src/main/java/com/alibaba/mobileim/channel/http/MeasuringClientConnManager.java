/*
 * Hooks the connection factory of Apache HttpClient's SingleClientConnManager, so every connection
 * it opens is a MeasuredConnection that hands its metrics to the shared totals before closing.
 * Totals are kept under the manager's lock, and the bytes of a connection still open are not yet
 * counted.
 */
package com.alibaba.mobileim.channel.http;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Single-connection manager that adds up the bytes sent and received over its connections; each
 * connection's counts are taken when it is closed or shut down, so after shutdown() the totals
 * cover every request made through this manager.
 */
public class MeasuringClientConnManager extends SingleClientConnManager {

    private long mSentBytes;
    private long mReceivedBytes;

    public MeasuringClientConnManager(HttpParams params, SchemeRegistry schreg) {
        super(params, schreg);
    }

    @Override
    protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
        // createConnection is where the connection class is chosen. Without this override,
        // connections would be plain DefaultClientConnection and would add nothing to the totals.
        return new DefaultClientConnectionOperator(schreg) {
            @Override
            public OperatedClientConnection createConnection() {
                return new MeasuredConnection();
            }
        };
    }

    private synchronized void add(HttpConnectionMetrics metrics) {
        if (metrics != null) {
            mSentBytes += metrics.getSentBytesCount();
            mReceivedBytes += metrics.getReceivedBytesCount();
            // Cleared so that closing the same connection again adds nothing.
            metrics.reset();
        }
    }

    public synchronized long getSentBytes() {
        return mSentBytes;
    }

    public synchronized long getReceivedBytes() {
        return mReceivedBytes;
    }

    private class MeasuredConnection extends DefaultClientConnection {

        @Override
        public void close() throws IOException {
            // Counts are added first, so they are kept even if the close itself throws.
            add(getMetrics());
            super.close();
        }

        @Override
        public void shutdown() throws IOException {
            // Same order as close, so a connection that is shut down instead of closed is still
            // counted.
            add(getMetrics());
            super.shutdown();
        }
    }
}
