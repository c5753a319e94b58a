// Stand-in for the image-loading fork's Volley (not served by any registry): builds a volley
// request queue (com.android.volley:volley) over the shared DiskBasedCache. Besides http(s) URLs
// it serves local file paths (the chat shows sent pictures by their path) from the file itself.
package com.alibaba.android.volley.toolbox;

import android.content.Context;

import com.alibaba.android.volley.RequestQueue;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Volley {

    private static final String FILE_SCHEME = "file://";

    public static RequestQueue newRequestQueue(Context context) {
        final Network httpNetwork = new BasicNetwork(new HurlStack());
        Network network = new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                String url = request.getUrl();
                if (url != null && url.startsWith(FILE_SCHEME)) {
                    url = url.substring(FILE_SCHEME.length());
                }
                if (url != null && url.startsWith(File.separator)) {
                    return readFile(new File(url));
                }
                return httpNetwork.performRequest(request);
            }
        };
        RequestQueue queue = new RequestQueue(DiskBasedCache.getInstance(context), network);
        queue.start();
        return queue;
    }

    private static NetworkResponse readFile(File file) throws VolleyError {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new NetworkResponse(out.toByteArray());
        } catch (IOException e) {
            throw new NoConnectionError(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
