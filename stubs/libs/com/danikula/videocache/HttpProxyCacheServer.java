// Stand-in for the AndroidVideoCache library (com.danikula): a video cache that returns a local copy once it has one.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {

    // URLs being downloaded; shared because the callers make a new instance on every call.
    private static final Set<String> loading = new HashSet<>();
    private final File dir;

    public HttpProxyCacheServer(Context context) {
        dir = new File(context.getCacheDir(), "video-cache");
    }

    /** The cached copy's file URL when complete; otherwise the original URL while a copy downloads. */
    public String getProxyUrl(final String url) {
        final File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        synchronized (loading) {
            if (!loading.add(url)) {
                return url;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(dir, file.getName() + ".part");
                dir.mkdirs();
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    part.delete();
                }
                part.renameTo(file);
                synchronized (loading) {
                    loading.remove(url);
                }
            }
        }).start();
        return url;
    }
}
