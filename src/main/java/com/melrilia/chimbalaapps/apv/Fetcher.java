package com.melrilia.chimbalaapps.apv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast server's status page, <stream>/7.html:
 * current,status,peak,max,unique,bitrate,songtitle. A page it can't read is reported with
 * onStatus(stream, -3), a server it can't reach with onStatus(stream, -1); the lookup then
 * ends with an empty result.
 */
public class Fetcher extends InfoLoadTask<String> {

    /** Hears of a lookup's result, and of a stream whose status page failed. */
    public interface AudioItemListener {
        void onFetched(FetchResult result);

        void onStatus(String message, int code);
    }

    public Fetcher(AudioItemListener listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(String... streams) {
        String stream = streams[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.replaceAll("/+$", "") + "/7.html").openConnection();
            // Shoutcast servers answer browsers with the page, and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops once 64 KiB are held; the last chunk kept may take it up to 4095 bytes
                // past that.
                for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536; ) bytes.write(buffer, 0, n);
                page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including an HTTP error status, reports -1.
            reportStatus(stream, -1);
            return FetchResult.empty();
        }
        // Tags are stripped first, and split's limit of 7 keeps commas inside the song title in
        // the last field.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new FetchResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            reportStatus(stream, -3);
            return FetchResult.empty();
        }
    }
}
