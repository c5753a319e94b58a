/*
 * Every add method here writes only the map. The TCP JSON therefore holds just the base defaults
 * plus whatever base methods set. count, order, btime and etime are stored as decimal strings.
 */
package com.alibaba.mobileim.channel.cloud.itf;

public class CloudGetRecentContactMsgRequest extends CloudBaseRequest {

    public void addUids(String uids) {
        params.put("uids", uids);
    }

    public void addCount(int count) {
        params.put("count", Integer.toString(count));
    }

    public void addSite(String site) {
        params.put("site", site);
    }

    @Override
    public void addOpType(String optype) {
        params.put("optype", optype);
    }

    public void addOrder(int order) {
        params.put("order", Integer.toString(order));
    }

    public void addBTime(long time) {
        params.put("btime", Long.toString(time));
    }

    public void addETime(long time) {
        params.put("etime", Long.toString(time));
    }

}
