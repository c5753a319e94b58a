/*
 * Takes one snapshot of top through sh -c and returns its output as a platform-charset string, or
 * null on empty output or failure.
 */
package com.alibaba.mobileim.channel.flow.cmd;

import java.util.ArrayList;
import java.util.List;

public class TopCmdExecutor extends AbstractOutCmdExecutor<String> {

    private List<String> cmds;
    
    public TopCmdExecutor() {
        cmds = new ArrayList();
    }
    
    @Override
    protected List<String> getCommands() {
        cmds.add("sh");
        cmds.add("-c");
        cmds.add("top -n 1");
        return cmds;
    }

    @Override
    protected String parse(byte[] byteArr) {
        return new String(byteArr);
    }

}
