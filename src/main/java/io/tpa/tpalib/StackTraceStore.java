package io.tpa.tpalib;

import android.content.Context;
import android.util.Log;

import io.tpa.tpalib.crash.CONSTANTS;
import io.tpa.tpalib.crash.InstallationId;
import io.tpa.tpalib.crash.TpaSettings;
import io.tpa.tpalib.protocol.ProtoMessages;
import io.tpa.tpalib.remote.DeviceProfile;
import io.tpa.tpalib.remote.Transport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;

/**
 * Pending crash reports: one file per stack trace in CONSTANTS.DIR, named by the exception
 * handler with SUFFIX.
 */
public class StackTraceStore {

    public static final String SUFFIX = ".stacktrace";

    /**
     * CONSTANTS.DIR holds the app's files directory for code without a context (the exception
     * handler, InstallationId). This takes it afresh from the context.
     */
    public static void setFilesDir(Context context) {
        CONSTANTS.DIR = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Bare file names, relative to the files directory; an empty array when there are none.
     */
    public static String[] getStackTraces() {
        String[] names = null;
        if (CONSTANTS.DIR != null) {
            names = new File(CONSTANTS.DIR).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(SUFFIX);
                }
            });
        }
        return names == null ? new String[0] : names;
    }

    /**
     * Sends each trace as a Report (installation id, app version, device profile, the trace as
     * one chunk) and deletes its file once the Transport holds it.
     */
    public static void sendStackTraces(String[] fileNames) {
        for (String fileName : fileNames) {
            File file = new File(CONSTANTS.DIR, fileName);
            try {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] trace = new byte[(int) in.length()];
                in.readFully(trace);
                in.close();

                ProtoMessages.Chunk chunk = new ProtoMessages.Chunk();
                chunk.label = fileName;
                chunk.data = trace;

                ProtoMessages.Report report = new ProtoMessages.Report();
                report.name = InstallationId.getInstallationId();
                report.version = TpaSettings.version;
                report.entries = DeviceProfile.getProperties();
                report.chunks = new ProtoMessages.Chunk[]{chunk};

                ProtoMessages.LogPayload payload = Transport.newPayload();
                payload.report = report;
                Transport.send(payload, true);
                file.delete();
            } catch (Exception e) {
                if (TpaConfig.isVerbose())
                    Log.d(CONSTANTS.LOG_TAG, "Could not send stack trace " + fileName, e);
            }
        }
    }
}
