/*
 * Exercises the track-info lookups and SetRingtoneService directly, with no screen involved. Heard
 * keeps the last FetchResult and records each status as "message code" in the order received.
 * fetch and the asset test start a task and wait until a result arrives, so each path, failures
 * included, must call onFetched. The Fetcher test serves a readable and an unreadable status page
 * on free local ports and then asks a stopped one. The ringtone test runs the service once per
 * sound type and once for a missing file, checking the broadcast and default sound each time.
 */
package com.melrilia.chimbalaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The track-info lookups and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a lookup told its listener, in order. */
    private static final class Heard implements Fetcher.AudioItemListener {
        final List<String> statuses = new ArrayList<>();
        /**
         * Set by onFetched; a non-null value ends the wait in fetch.
         */
        FetchResult result;

        @Override
        public void onFetched(FetchResult fetched) {
            result = fetched;
        }

        @Override
        public void onStatus(String message, int code) {
            statuses.add(message + " " + code);
        }
    }

    private Heard fetch(String stream) throws Exception {
        Heard heard = new Heard();
        new Fetcher(heard).execute(stream);
        Host.await(() -> heard.result != null);
        return heard;
    }

    @Test
    public void fetcherReadsTheShoutcastStatusPageOrReportsItsStream() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer good = Host.serve(0, "/", "text/html",
                "<html><body>3,1,10,50,7,128,Artist - Song, live</body></html>".getBytes());
        HttpServer bad = Host.serve(0, "/", "text/html", "<html>Server busy</html>".getBytes());
        try {
            FetchResult result = fetch("http://127.0.0.1:" + good.getAddress().getPort() + "/").result;
            // The tags are stripped and six numbers come first; the title is the rest of the line,
            // commas included: "Artist - Song, live".
            assertEquals("Artist - Song, live", result.getSongTitle());
            // Fields in page order: current listeners, status, peak, max, unique, bitrate.
            assertEquals(List.of(3, 1, 10, 50, 7, 128), List.of(result.currentListeners, result.status,
                    result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));

            String badStream = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
            Heard unreadable = fetch(badStream);
            // An unreadable page is reported once with code -3 and the stream URL.
            assertEquals(List.of(badStream + " -3"), unreadable.statuses);
            // A failed read still delivers a result, the one shared empty instance.
            assertSame(FetchResult.empty(), unreadable.result);
        } finally {
            good.stop(0);
            bad.stop(0);
        }
        // Both servers are stopped, so this port no longer answers and the lookup reports -1.
        String closed = "http://127.0.0.1:" + good.getAddress().getPort() + "/live";
        assertEquals(List.of(closed + " -1"), fetch(closed).statuses);
    }

    @Test
    public void assetInfoTaskReadsTheTitleTagOfAShippedTrack() throws Exception {
        AssetFileDescriptor asset = Host.context().getAssets().openFd("Audio600830/playlist_5/morning.wav");
        // The tag is keyed by descriptor, offset and length, which must match what AssetInfoTask
        // hands the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning tone");
        Heard heard = new Heard();

        new AssetInfoTask(heard).execute(asset);
        Host.await(() -> heard.result != null);

        assertEquals("Morning tone", heard.result.getSongTitle());
    }

    private Intent ringtoneIntent(String uri, int type) {
        // The item's URI is a file name resolved inside the given asset folder.
        return new Intent(Host.context(), SetRingtoneService.class)
                .putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(uri, "Morning", "", AudioItem.TrackType.ASSET))
                .putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.AUDIO_FOLDER", "Audio600830/playlist_5")
                .putExtra("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void aTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        Host.Broadcasts broadcasts = new Host.Broadcasts("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET",
                "com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR");
        List<Uri> sounds = new ArrayList<>();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Host.handle(SetRingtoneService.class, ringtoneIntent("morning.wav", type));

            assertEquals("com.melrilia.chimbalaapps.apv.SetRingtoneService.RINGTONE_SET", broadcasts.last().getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.context(), type);
            assertNotNull(sound);
            sounds.add(sound);
        }
        // Three distinct URIs, one for each sound type.
        assertEquals(3, sounds.stream().distinct().count());

        // A file that is not in the folder makes the service broadcast ERROR.
        Host.handle(SetRingtoneService.class, ringtoneIntent("missing.wav", RingtoneManager.TYPE_ALARM));
        assertEquals("com.melrilia.chimbalaapps.apv.SetRingtoneService.ERROR", broadcasts.last().getAction());
        // The failed run leaves the alarm default at the URI set earlier.
        assertEquals(sounds.get(2), RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_ALARM));
    }
}
