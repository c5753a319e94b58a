/*
 * Runs netstat through sh -c and returns its merged stdout and stderr, decoded with the platform
 * charset, or null when the output is empty or the run fails.
 */
package com.alibaba.mobileim.channel.flow.cmd;

import java.util.ArrayList;
import java.util.List;

public class NetstatCmdExecutor extends AbstractOutCmdExecutor<String> {

    private List<String> cmds;
    
    public NetstatCmdExecutor() {
        cmds = new ArrayList();
        cmds.add("sh");
        cmds.add("-c");
        cmds.add("netstat");
    }
    
    protected List<String> getCommands() {
        return cmds;
    }

    @Override
    protected String parse(byte[] byteArr) {
        return new String(byteArr);
    }

}
