/*
 * Text parts are queued as name/value pairs and files as field/path/file-name triples, each in the
 * order they were added. execute streams all text parts first, then all files, with each part
 * opened by the boundary line and the body closed by the final boundary. It allows 15 s to connect
 * and 60 s to read, and the finally block disconnects on every path.
 */
package tr.brirovex.istanbul.galliard.extras;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import tr.brirovex.istanbul.galliard.APP;

/**
 * Collects text parts and files and POSTs them as multipart/form-data. execute returns the reply
 * body, or null when the request fails or the server does not answer 200.
 */
public class MultipartRequest {

    private static final String CRLF = "\r\n";
    /**
     * Fixed per instance from the clock, for example ----FormBoundary followed by the millisecond
     * count. Each part starts with -- plus this value, and the body ends with -- plus it plus --.
     */
    private final String boundary = "----FormBoundary" + System.currentTimeMillis();
    /**
     * Each entry is {name, value}.
     */
    private final List<String[]> strings = new ArrayList<>();
    /**
     * Each entry is {form field, path on disk, file name sent to the server}.
     */
    private final List<String[]> files = new ArrayList<>();

    public MultipartRequest(Context context) {
    }

    public void addString(String name, String value) {
        strings.add(new String[]{name, value});
    }

    public void addFile(String field, String path, String fileName) {
        files.add(new String[]{field, path, fileName});
    }

    public String execute(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = conn.getOutputStream();
            for (String[] s : strings) {
                // A text part is the boundary line, a disposition naming the field, a text/plain
                // UTF-8 type, a blank line, and then the value followed by CRLF.
                write(out, "--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + s[0] + "\"" + CRLF
                        + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                        + s[1] + CRLF);
            }
            for (String[] f : files) {
                // The type comes from the file name's extension, for example photo.jpg gives
                // image/jpeg; names the table does not know fall back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(f[2]);
                write(out, "--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[2] + "\"" + CRLF
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF);
                InputStream in = new FileInputStream(f[1]);
                // File bytes are copied raw, 8192 at a time, so binary content passes unchanged.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                in.close();
                // This CRLF ends the file data so the next boundary line starts on its own line.
                write(out, CRLF);
            }
            write(out, "--" + boundary + "--" + CRLF);
            out.flush();
            out.close();

            // The reply is read only after the whole body has been flushed and closed.
            return APP.answer(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void write(OutputStream out, String text) throws java.io.IOException {
        // Headers and values are encoded as UTF-8, matching the charset declared for text parts.
        out.write(text.getBytes("UTF-8"));
    }
}
