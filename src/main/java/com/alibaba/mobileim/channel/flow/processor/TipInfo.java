package com.alibaba.mobileim.channel.flow.processor;

import java.io.Serializable;

/**
 * Serializable pair of title and detail text that processors put in ProcessResult.obj.
 */
public class TipInfo implements Serializable{
    
    private static final long serialVersionUID = 1L;
    
    public String infoTitle;

    public String infoDetail;
    
}
