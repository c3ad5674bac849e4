/*
 * Provides a per-installation identifier. The first call writes a random UUID to an INSTALLATION
 * file in CONSTANTS.DIR if that file is missing, then reads the file back and caches its text for
 * later calls.
 */
package io.tpa.tpalib.crash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static String installationId;

	/**
	 * Synchronized so concurrent first calls cannot both create the file.
	 */
	public synchronized static String getInstallationId() {
		if(installationId == null) {
			File installation = new File(CONSTANTS.DIR, "INSTALLATION");

			try {
				if(!installation.exists()) {
					writeInstallationId(installation, UUID.randomUUID().toString());
				}

				installationId = readInstallationId(installation);
			} catch(Exception ex) {
				// Failures surface as unchecked exceptions, and the cache stays null, so a later
				// call tries again.
				throw new RuntimeException(ex);
			}
		}
		return installationId;
	}

	static String readInstallationId(File installation) throws IOException {
		RandomAccessFile in = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) in.length()];
		in.readFully(bytes);
		in.close();
		// Decodes with the platform default charset, the same one getBytes uses when writing.
		return new String(bytes);
	}

	static void writeInstallationId(File path, String installationId) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(installationId.getBytes());
		} finally {
			out.close();
		}
	}
}
