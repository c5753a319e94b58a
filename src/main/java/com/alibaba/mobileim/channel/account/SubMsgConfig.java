/*
 * One subscribable message entry, which may be a parent holding child entries. The comparator
 * orders entries by ascending sort value. getSubConfigString builds a one-line summary of the
 * children, split into a subscribed group and an unsubscribed group.
 */
package com.alibaba.mobileim.channel.account;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SubMsgConfig {
    public Integer id;
    public Integer pid;
    public String title;// 标题
    public String logoUrl;// 头像地址
    public String desc;// 描述
    public boolean canUninstall;// 是否可卸载
    int sort;
    public boolean isChild;
    public boolean isSubscribed;
    int membercount;
    public boolean isNew = true; //标识为最新应用
    
    int unReadFlag;// 是否有未读消息
    int templateType;// 会话样式
    
    /**
     * Filled only through addChildConfig, and only on entries that are not children themselves.
     */
    private List<SubMsgConfig> childConfigs = new ArrayList<SubMsgConfig>();
    
    static class SubMsgConfigComparator implements Comparator<SubMsgConfig> {  
        /**
         * Ascending by sort; equal values compare as 0.
         */
        public int compare(SubMsgConfig object1, SubMsgConfig object2) {
            int comparator = 0;
            if(object1.sort > object2.sort){
                comparator = 1;
            }else if(object1.sort < object2.sort){
                comparator = -1;
            }
            return comparator;  
        }  
    } 
    
    
    public void addChildConfig(List<SubMsgConfig> childConfigs){
        // Ignored on child entries, so nesting stays one level deep; entries are appended and
        // duplicates are kept.
        if(!isChild){
            this.childConfigs.addAll(childConfigs);
        }
    }
    
    public List<SubMsgConfig> getChildConfigList(){
        return childConfigs;
    }
    
    public String getSubConfigString(){
        StringBuilder sb = new StringBuilder();
        // Child entries and parents with no children give an empty string.
        if(isChild || childConfigs.isEmpty()){
            return sb.toString();
        }
        List<SubMsgConfig> subscribeList = new ArrayList<SubMsgConfig>();
        List<SubMsgConfig> unSubscribeList = new ArrayList<SubMsgConfig>();
        // Children A (subscribed), B and C (not subscribed) give "已订阅A  可订阅B、C"; a null title
        // appears as "null".
        for(SubMsgConfig config : childConfigs){
            if(config.isSubscribed){
                subscribeList.add(config);
            }else{
                unSubscribeList.add(config);
            }
        }
        if(!subscribeList.isEmpty()){
            sb.append("已订阅");
            for(int i = 0; i < subscribeList.size(); i++){
                sb.append(subscribeList.get(i).title);
                if(i != subscribeList.size()-1){
                    sb.append("、");
                }
            }
        }
        if(!unSubscribeList.isEmpty()){
            // The two-space separator appears only when the subscribed group was written first.
            if(sb.length() > 0){
                sb.append("  ");
            }
            sb.append("可订阅");
            for(int i = 0; i < unSubscribeList.size(); i++){
                sb.append(unSubscribeList.get(i).title);
                if(i != unSubscribeList.size()-1){
                    sb.append("、");
                }
            }
        }
        return sb.toString();
    }
    
}
