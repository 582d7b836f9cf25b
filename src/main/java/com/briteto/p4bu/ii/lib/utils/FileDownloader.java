/*
 * Downloads one file and returns an Observable that emits (bytesDownloaded, totalBytes) pairs
 * while the transfer runs, then completes when it finishes. On a failure it calls itself again
 * with the remaining attempt count, delayed five seconds, and feeds the new stream's events into
 * the same emitter. Only after the attempts run out does the subscriber see the error.
 * Subscription and delivery both run on the io scheduler.
 */
package com.briteto.p4bu.ii.lib.utils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.briteto.p4bu.ii.lib.utils.tuples.Tuple2;

public class FileDownloader {

    private static final String LOGCAT = "P4bu" + FileDownloader.class.getSimpleName();
    public static int DefaultTryCount = 3;


    /**
     * Attempts work like this: toTryCount 3 fails once (2 left), then twice (1 left), then a third
     * time (0 left), so it reports the error after three downloads. Values of 1 or less give a
     * single attempt.
     */
    public static Observable<Tuple2<Long, Long>> downloadFile(String url, String dirPath, String fileName, int toTryCount) {
        // A one-element array lets the listener lambdas decrement a captured counter. The array is
        // created once per downloadFile call, so every subscription to the returned Observable
        // shares it.
        final int[] toTryCountLeft = new int[]{toTryCount};
        return Observable.<Tuple2<Long, Long>>create(emitter -> {
            AndroidNetworking.download(url, dirPath, fileName)
                    .setTag("downloadFile")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                        // Progress values pass through exactly as the networking library reports
                        // them.
                        emitter.onNext(new Tuple2<>(bytesDownloaded, totalBytes));
                    })
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            LogUtils.d(LOGCAT, "onDownloadComplete");
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(ANError anError) {
                            LogUtils.d(LOGCAT, "onError " + anError.getErrorDetail());
                            // 失败后等待5秒重试, 直到次数用完
                            if (--toTryCountLeft[0] > 0) {
                                try {
                                    // The nested call starts its own counter from the remaining
                                    // value. delaySubscription holds the new download back five
                                    // seconds.
                                    Observable<Tuple2<Long, Long>> retry = downloadFile(url, dirPath, fileName, toTryCountLeft[0])
                                            .delaySubscription(5000L, TimeUnit.MILLISECONDS);
                                    retry.subscribe(emitter::onNext,
                                            emitter::onError,
                                            emitter::onComplete
                                    );
                                    // Returning here keeps the emitter open, so the retry's
                                    // progress, completion or error become this stream's events.
                                    return;
                                } catch (Throwable e) {
                                    try {
                                        emitter.onError(e);
                                    } catch (Throwable e1) {
                                        emitter.onError(e1);
                                    }
                                }
                            } else {
                                emitter.onError(anError);
                            }
                        }
                    });
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }
}
