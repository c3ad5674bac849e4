package uk.co.alverix.lys.utils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import uk.co.alverix.lys.connection.DeviceConnection;
import uk.co.alverix.lys.helpers.DietNudgeHelper;

/**
 * Recurring job scheduled by LogDataJobScheduler. It downloads the logged data, first connecting to
 * the stored sensor when no screen has, and the job ends when the download ends or the link is
 * lost.
 */
public class FetchLogDataJob extends JobService implements DeviceConnection.DeviceConnectionListener {
    private static final String TAG = "FetchLogDataJob";
    private JobParameters runningJob;

    @Override
    public boolean onStartJob(JobParameters job) {
        DeviceConnection connection = LYSApplication.getDeviceConnection();
        String address = LYSApplication.getDataStore().getSettings().getDeviceAddress();
        if (!connection.isConnected() && address == null) {
            AppLogger.logDebug(TAG, "No sensor paired, nothing to fetch");
            return false;
        }
        runningJob = job;
        connection.addListener(this);
        if (connection.isConnected()) {
            connection.fetchLogData(true);
        } else {
            // The download starts once connected
            connection.connect(address);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        LYSApplication.getDeviceConnection().removeListener(this);
        runningJob = null;
        return false;
    }

    private void finish() {
        LYSApplication.getDeviceConnection().removeListener(this);
        if (runningJob != null) {
            jobFinished(runningJob, false);
            runningJob = null;
        }
    }

    @Override
    public void onProgress(int value, int total) {

    }

    @Override
    public void onStateChanged(ConnectionState newState) {
        if (newState == ConnectionState.CONNECTED) {
            LYSApplication.getDeviceConnection().fetchLogData(true);
        }
        if (newState == ConnectionState.DISCONNECTED || newState == ConnectionState.FAILED) {
            finish();
        }
    }

    @Override
    public void onModeChanged(ServiceState newState) {

    }

    @Override
    public void onDownloadStarted(int total) {

    }

    /**
     * The download has ended: the new records may call for today's light diet nudge.
     */
    @Override
    public void onDownloadFinished(int packageCount) {
        AppLogger.logDebug(TAG, "Fetched " + packageCount + " log packages");
        DietNudgeHelper.updateNudgeStatus(this);
        finish();
    }

    @Override
    public void onDeviceFound() {

    }

    @Override
    public void onBatteryChanged() {

    }

    @Override
    public void onBootloaderFound() {

    }
}
