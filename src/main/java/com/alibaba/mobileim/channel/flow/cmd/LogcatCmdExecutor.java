/*
 * Dumps the last 10000 logcat lines in threadtime format into the file given to the constructor,
 * run through sh -c; executeCmd's result is always null, because parse returns null.
 */
package com.alibaba.mobileim.channel.flow.cmd;

import java.util.ArrayList;
import java.util.List;

public class LogcatCmdExecutor extends AbstractOutCmdExecutor<String> {
    
    private List<String> cmds;
    
    public LogcatCmdExecutor(String filePath) {
        cmds = new ArrayList();
        cmds.add("sh");
        cmds.add("-c");
        cmds.add("logcat -t 10000 -f " + filePath + " -v threadtime  -s *:*");
    }

    protected List<String> getCommands() {
        return cmds;
    }

    @Override
    protected String parse(byte[] byteArr) {
        return null;
    }

}
