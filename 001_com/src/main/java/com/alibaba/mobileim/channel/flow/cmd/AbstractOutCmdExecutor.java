package com.alibaba.mobileim.channel.flow.cmd;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs an external command, waits for it to exit and hands its combined output to the subclass
 * parser.
 */
abstract class AbstractOutCmdExecutor<T> implements CmdExecutor<T> {
    
    private static final String TAG = AbstractOutCmdExecutor.class.getSimpleName();

    @Override
    public T executeCmd() {
        T t = null;
        Process pro = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pro = pb.command(getCommands()).redirectErrorStream(true).start();
            inStream = pro.getInputStream();
            outStream = pro.getOutputStream();
            // The process is awaited before any output is read, so only what is buffered at exit
            // is seen; stderr is merged into this same stream.
            pro.waitFor();
            // Reads only the bytes available in one call; an empty output leaves the result null
            // and parse is not called.
            int available = inStream.available();
            byte[] raw = new byte[available];
            int read = inStream.read(raw);
            if(read > 0) {
                t = parse(raw);
            } 
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is logged and the method returns null.
            WxLog.i(TAG,e.getMessage());
        }finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if(outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
        return t;
    }
    
    protected abstract List<String> getCommands();
    
    protected abstract T parse(byte[] byteArr);

}
