/*
 * Receives the OkHttp reply for one APK download and streams its body into the APK file, resuming
 * at a byte offset when the server honours a range. After every chunk, progress is written into
 * the shared AppDownloadInfo and pushed to the app listener. On success the status becomes 2,
 * installation begins and a finish report is sent. Any failure sets status -1, notifies the
 * listener, stops the foreground service and reports an exception. The listener must be a
 * DownloadService.ApkDownloadListener, since both callbacks cast it to that type.
 */
package app.download;

import ads.task.AdTaskManager;

import android.util.Log;

import com.midevio.ads.AppDownloadInfo;
import com.midevio.ads.SNADS;
import com.midevio.ads.download.DownloadService;
import com.midevio.ads.task.Slot;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadCallback implements Callback {

    public final AppDownloadInfo info;
    public final DownloadManager manager;
    /**
     * Bytes already on disk before this request; this is the write position unless the reply is a
     * full 200.
     */
    public final long startOffset;
    public final DownloadManager.DownloadListener listener;

    public DownloadCallback(DownloadManager manager, AppDownloadInfo info, DownloadManager.DownloadListener listener,
            long startOffset) {
        this.manager = manager;
        this.info = info;
        this.listener = listener;
        this.startOffset = startOffset;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The logged message depends only on whether the exception text contains "closed"; both
        // branches then fail the download the same way.
        if (e.toString().contains("closed")) {
            Log.d("lizard", "主动取消");
        } else {
            Log.d("lizard", "被动取消");
        }

        info.setDownLoadStatus(-1);
        ((DownloadService.ApkDownloadListener) listener).appListener.onDownloadFailed(info);
        DownloadService.stopForegroundCompat(((DownloadService.ApkDownloadListener) listener).service);
        // The report slot carries an empty slot id and type, identifying the sender only by app id
        // and by user id passed as appsign.
        Slot slot = new Slot.Builder().slotId("").slotType("").appId(SNADS.appId())
                .appsign(SNADS.userId()).builder();

        AdTaskManager.reportStatusWithReqId("exception", info.getTask_uuid(), info.getReq_id(),
                e.getMessage(), slot);
    }

    @Override
    public void onResponse(Call call, Response response) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        byte[] buf = new byte[2048];
        try {
            // An error reply is no APK; 416 means the file on disk is already whole.
            if (!response.isSuccessful() && response.code() != 416) {
                throw new IOException("HTTP " + response.code());
            }
            // A 200 reply ignored the range and carries the whole file, so it is written from the start.
            long offset = response.code() == 200 ? 0 : startOffset;
            is = response.body().byteStream();
            // A reply without its length leaves the total unknown (0).
            long length = response.body().contentLength();
            // Example: a 206 reply resuming at 1000 with a body length of 4000 gives a total of
            // 5000, and a 200 reply of length 5000 also gives 5000, counted from offset 0.
            info.setTotalBytes(length < 0 ? 0 : offset + length);
            info.setFileName(manager.getApkFile(info).getAbsolutePath());
            // Mode "rwd" writes each update of the file's content synchronously to storage, and
            // the file is not truncated on open.
            savedFile = new RandomAccessFile(manager.getApkFile(info), "rwd");
            long currBytes = offset;
            // Seeking keeps the bytes before the offset and overwrites from there on.
            savedFile.seek(offset);
            int len;
            // Each read of up to 2048 bytes is written, added to the running count, stored in info
            // and reported to the listener, so there is one progress callback per chunk.
            while ((len = is.read(buf)) != -1) {
                savedFile.write(buf, 0, len);
                currBytes += len;
                info.setCurrBytes(currBytes);
                ((DownloadService.ApkDownloadListener) listener).appListener.onDownloadActive(info);
            }
            // The status is set to 2 before the finish callback so the listener sees the completed
            // state; installation then starts, and the finish report goes out last.
            info.setDownLoadStatus(2);
            ((DownloadService.ApkDownloadListener) listener).appListener.onDownloadFinished(info);
            DownloadService.beginInstall(((DownloadService.ApkDownloadListener) listener).service, info,
                    ((DownloadService.ApkDownloadListener) listener).appListener);
            AdTaskManager.reportDownloadStatus("download_finish", info);
        } catch (IOException e) {
            Slot slot = new Slot.Builder().slotId("").slotType("").appId(SNADS.appId())
                    .appsign(SNADS.userId()).builder();

            AdTaskManager.reportStatusWithReqId("exception", info.getTask_uuid(), info.getReq_id(),
                    e.getMessage(), slot);
            if (SNADS.sDebug()) {
                Log.d("lizard", "cancel--" + e.getMessage());
            }
            if (SNADS.sDebug()) {
                e.printStackTrace();
            }
            info.setDownLoadStatus(-1);
            ((DownloadService.ApkDownloadListener) listener).appListener.onDownloadFailed(info);
            DownloadService.stopForegroundCompat(((DownloadService.ApkDownloadListener) listener).service);
        } finally {
            // Both streams are closed on every path, and a failure while closing is only logged.
            try {
                if (is != null) {
                    is.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (IOException e) {
                Log.d("lizard", "last--" + e.getMessage());
            }
        }
    }
}
