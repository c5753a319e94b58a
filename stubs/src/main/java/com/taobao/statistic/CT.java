// Stand-in for the control types of the statistics SDK (not served by any registry).
package com.taobao.statistic;

public enum CT {
    Button
}
