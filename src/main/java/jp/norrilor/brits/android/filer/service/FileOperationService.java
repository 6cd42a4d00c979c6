/*
 * Runs queued file operations through an OperationManager and passes its progress, per-item
 * progress, finish and cancel callbacks on to registered listeners and to notifications. onCreate
 * gives the manager this service as context and callback, and creates both notification channels
 * before anything is posted on them. Each onProgress rebuilds the status notification into
 * lastNotification, so promoteToForeground has no effect until at least one progress callback has
 * arrived. While the foreground flag is set, progress updates the status notification and a finish
 * with errors posts a separate result notification. The notification's cancel button sends
 * ACTION_STOP back through onStartCommand, which cancels every operation.
 */
package jp.norrilor.brits.android.filer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.WeakHashMap;

import jp.norrilor.brits.android.filer.FileListActivity;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.failure.FailureInfo;
import jp.norrilor.brits.android.filer.service.failure.OperationMessages;
import jp.norrilor.brits.android.filer.service.failure.OperationProgress;

/**
 * Service that handles file operations.
 */
public class FileOperationService extends Service implements OperationManager.OperationCallback {

    /**
     * Hands bound clients in the same process the service instance itself, so they call
     * submitOperation, addListener and the foreground methods directly.
     */
    public class LocalBinder extends Binder {

        public FileOperationService getService() {
            return FileOperationService.this;
        }
    }

    /**
     * Each callback runs while the listener map's lock is held and its key set is being iterated,
     * so an implementation must not add or remove listeners from inside a callback; doing so
     * changes the map during iteration.
     */
    public interface OperationListener {

        public void onProgress(OperationProgress progress);

        public void onItemProgress(OperationProgress progress, int percent);

        public void onOperationFinished(OperationProgress progress, FailureInfo failure);

        public void onCancelled();

    }

    /**
     * The result channel is created with high importance and the status channel with low
     * importance, so failures can alert while progress stays quiet.
     */
    private static final String CHANNEL_RESULT = "operation.result";
    private static final String CHANNEL_STATUS = "operation.status";
    /**
     * Set on the cancel button's service intent and matched in onStartCommand.
     */
    private static final String ACTION_STOP = "jp.norrilor.brits.android.filer.ACTION_STOP";
    /**
     * Status and result use different ids, so a failure notice does not replace the ongoing status
     * notification, and demoteFromForeground removes only the status one.
     */
    private static final int NOTIFICATION_ID_STATUS = 1;
    private static final int NOTIFICATION_ID_RESULT = 2;

    /** リスナー登録用のダミー値 */
    private static final Object PRESENT = new Object();
    /** 最後に構築したステータス通知 */
    private Notification lastNotification;
    private OperationManager operationManager = new OperationManager();
    /**
     * True only from a successful promoteToForeground until demoteFromForeground; it gates every
     * notification this service posts.
     */
    private boolean foreground = false;
    private IBinder binder = new LocalBinder();
    /**
     * Weak keys let a listener that is never removed be garbage collected; the value is only the
     * PRESENT marker, so the map works as a set.
     */
    private final WeakHashMap<OperationListener, Object> listeners = new WeakHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Context and callback must be set here, before any client can bind and enqueue work.
        operationManager.setContext(this);
        operationManager.setCallback(this);

        // A notification posted to a channel that does not exist is not shown, so the channels are
        // made first; each is created only if it is not already registered.
        createStatusChannel();
        createResultChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops queued and running work so it does not outlive the service.
        operationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        // A null intent is tolerated and simply does nothing.
        if (intent != null) {
            action = intent.getAction();
            // stop
            if (action != null && action.equals(ACTION_STOP)) {
                cancelOperations();
            }
        }
        // The system will not recreate the service on its own after killing it; work must be
        // submitted again by a client.
        return START_NOT_STICKY;
    }

    /**
     * 結果通知用のチャンネルを作成する.
     */
    private void createResultChannel() {
        String name = getString(R.string.channel_result);
        NotificationChannel channel = new NotificationChannel(CHANNEL_RESULT, name,
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null && mgr.getNotificationChannel(CHANNEL_RESULT) == null) {
            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * ステータス通知用のチャンネルを作成する.
     */
    private void createStatusChannel() {
        String name = getString(R.string.channel_status);
        NotificationChannel channel = new NotificationChannel(CHANNEL_STATUS, name,
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null && mgr.getNotificationChannel(CHANNEL_STATUS) == null) {
            mgr.createNotificationChannel(channel);
        }
    }

    public boolean hasOperations() {
        return operationManager.hasOperations();
    }

    public void submitOperation(final OperationProgress task) {
        operationManager.enqueue(task);
    }

    public void cancelOperations() {
        operationManager.cancelAll();
    }

    /**
     * リスナー登録.
     * 
     * @param listener リスナー
     */
    public void addListener(final OperationListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice leaves one entry, and one removeListener call removes
            // it.
            listeners.put(listener, PRESENT);
        }
    }

    /**
     * リスナー登録解除.
     * 
     * @param listener リスナー
     */
    public void removeListener(final OperationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 通知を構築して返却する(FYI).
     * 
     * @return 通知
     */
    private Notification buildStatusNotification(OperationProgress progress) {
        final Context context = getApplicationContext();
        final NotificationCompat.Builder builder;

        // Tapping the notification brings an existing FileListActivity to the front instead of
        // stacking a new one.
        Intent intent = new Intent(this, FileListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent(this, FileOperationService.class);
        intent.setAction(ACTION_STOP);
        // This PendingIntent targets the service, so the cancel action arrives in onStartCommand
        // with ACTION_STOP.
        final PendingIntent cancelIntent = PendingIntent.getService(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_action_cancel, getText(R.string.cancel), cancelIntent
        ).build();

        builder = new NotificationCompat.Builder(context, FileOperationService.CHANNEL_STATUS);
        // Ongoing keeps the notification from being swiped away; only-alert-once keeps the
        // frequent rebuilds from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_logo);
        // The title depends only on the operation type, looked up through OperationMessages.
        builder.setContentTitle(getText(OperationMessages.getTitleRes(progress.type)));
        builder.setContentIntent(pendingIntent);
        builder.addAction(cancelAction);
        return builder.build();
    }

    @Override
    public void onProgress(OperationProgress progress) {
        synchronized (listeners) {
            for (OperationListener listener : listeners.keySet()) {
                // WeakHashMap accepts a null key, which would be stored if addListener were given
                // null; it is skipped here.
                if (listener == null) {
                    continue;
                }
                listener.onProgress(progress);
            }
        }
        // Built even when not in the foreground, so promoteToForeground always has the latest
        // state to show.
        this.lastNotification = buildStatusNotification(progress);
        if (foreground) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the foreground id replaces the notification passed to startForeground instead
            // of adding a second one.
            notificationManager.notify(NOTIFICATION_ID_STATUS,
                    lastNotification);
        }
    }

    @Override
    public void onItemProgress(OperationProgress progress, int percent) {
        synchronized (listeners) {
            for (OperationListener listener : listeners.keySet()) {
                if (listener == null) {
                    continue;
                }
                listener.onItemProgress(progress, percent);
            }
        }
    }

    @Override
    public void onOperationFinished(OperationProgress progress, FailureInfo failure) {
        synchronized (listeners) {
            for (OperationListener listener : listeners.keySet()) {
                if (listener == null) {
                    continue;
                }
                listener.onOperationFinished(progress, failure);
            }
        }

        // In the background, listeners are the only report of the result.
        if (!foreground) {
            return;
        }

        // failure must be non-null here. A result notification is posted only when errors
        // occurred; success produces none.
        if (failure.getErrorCount() != 0) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID_RESULT,
                    buildFailureNotification(failure.getMessage(this)));
        }
    }

    /**
     * 通知を構築して返却する(失敗).
     * 
     * @param failureMessage 失敗メッセージ
     * @return 通知
     */
    private Notification buildFailureNotification(String failureMessage) {
        final Context context = getApplicationContext();
        final NotificationCompat.Builder builder;

        Intent intent = new Intent(this, FileListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Reuses request code 0. FLAG_CANCEL_CURRENT discards any matching PendingIntent before a
        // new one is created.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String message = getString(R.string.fail);

        builder = new NotificationCompat.Builder(context,
                FileOperationService.CHANNEL_RESULT);

        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        // Tapping the failure notice opens the activity and removes the notice.
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.drawable.ic_error);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(message);
        // Detail text is added only when it is non-empty and differs from the generic title, so
        // the same text never appears twice.
        if (!TextUtils.isEmpty(failureMessage)) {
            if (!failureMessage.equals(message)) {
                builder.setContentText(failureMessage);
            }
        }
        return builder.build();
    }

    /** フォアグランド起動処理. */
    public void promoteToForeground() {
        // Before any progress callback there is no notification to show, so the call does nothing
        // and foreground stays false.
        if (lastNotification != null) {
            startForeground(NOTIFICATION_ID_STATUS, lastNotification);
            foreground = true;
        }
    }

    /** フォアグランド起動解除. */
    public void demoteFromForeground() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the status id also clears a notification left by an earlier notify call;
        // stopForeground(true) then removes the foreground notification.
        notificationManager.cancel(NOTIFICATION_ID_STATUS);

        stopForeground(true);
        foreground = false;
    }

    @Override
    public void onCancelRequested() {
        synchronized (listeners) {
            for (OperationListener listener : listeners.keySet()) {
                if (listener == null) {
                    continue;
                }
                listener.onCancelled();
            }
        }
        // Listeners hear about the cancel first; then the service leaves the foreground and
        // removes its status notification.
        demoteFromForeground();
    }

}
