// Stand-in for media3's HLS module (media3-exoplayer-hls), which no registry here serves.
// DefaultMediaSourceFactory finds HlsMediaSource.Factory by this name for items with the HLS MIME
// type. It loads the playlist (the first variant of a master playlist) and plays its segments one
// after another as progressive media: no switching between variants, no refresh of a live
// playlist (its segments at that moment are played), no encryption.
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public final class HlsMediaSource extends CompositeMediaSource<Void>
        implements Loader.Callback<ParsingLoadable<List<String>>> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The provider is dropped here; media3's HLS factory keeps it for DRM-protected streams.
         */
        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            return this;
        }

        /**
         * The policy is ignored here; media3's HLS source uses it to decide on retries.
         */
        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        @Override public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private Loader loader;
    private MediaSource segments;
    private IOException error;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override protected void prepareSourceInternal(TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        loader = new Loader("HlsMediaSource");
        load(mediaItem.localConfiguration.uri);
    }

    private void load(Uri playlist) {
        loader.startLoading(new ParsingLoadable<>(dataSourceFactory.createDataSource(), playlist,
                C.DATA_TYPE_MANIFEST, (uri, input) -> new BufferedReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8)).lines()
                        .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList())),
                this, 3);
    }

    @Override public void onLoadCompleted(ParsingLoadable<List<String>> loadable, long elapsedMs, long loadMs) {
        List<String> lines = loadable.getResult();
        String base = loadable.getUri().toString();
        ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem);
        long durationMs = C.TIME_UNSET;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // A master playlist: its first variant is played.
                load(Uri.parse(UriUtil.resolve(base, lines.get(lines.indexOf(line) + 1))));
                return;
            } else if (line.startsWith("#EXTINF:")) {
                durationMs = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
            } else if (!line.startsWith("#")) {
                builder.add(new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(UriUtil.resolve(base, line))), durationMs);
            }
        }
        segments = builder.build();
        prepareChildSource(null, segments);
    }

    @Override public void onLoadCanceled(ParsingLoadable<List<String>> loadable, long elapsedMs, long loadMs,
            boolean released) {
    }

    @Override public Loader.LoadErrorAction onLoadError(ParsingLoadable<List<String>> loadable, long elapsedMs,
            long loadMs, IOException error, int errorCount) {
        // Any playlist load error here ends the source with no retry, whereas media3's HLS source
        // retries as its load error handling policy allows.
        this.error = error;
        return Loader.DONT_RETRY_FATAL;
    }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override protected void onChildSourceInfoRefreshed(Void id, MediaSource source, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return segments.createPeriod(id, allocator, startPositionUs);
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) {
        segments.releasePeriod(mediaPeriod);
    }

    @Override protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        loader.release();
        segments = null;
        error = null;
    }
}
