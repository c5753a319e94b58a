package com.alibaba.mobileim.channel.flow.cmd;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.ByteArrayOutputStream;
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
            // The output is read to its end before the process is awaited, so all of it is
            // seen; stderr is merged into this same stream.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = inStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            pro.waitFor();
            // An empty output leaves the result null and parse is not called.
            byte[] raw = buffer.toByteArray();
            if(raw.length > 0) {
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
