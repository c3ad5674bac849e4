package com.velraria.bluetooth.ota;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a .cyacd firmware image. The first line is the header: silicon id (4 bytes), silicon
 * revision (1 byte) and checksum type (1 byte), in hex. Every other line is one flash row: a colon,
 * then array id (1 byte), row number (2 bytes), data length (2 bytes), the data and a checksum byte,
 * all in hex with the high byte first.
 */
public class ImageParser {
    /**
     * The lines of the image. It stays null when the file cannot be read, so the first read throws
     * NullPointerException.
     */
    private ArrayList<String> lines;
    private ProgressCallback callback;

    public ImageParser(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            ArrayList<String> read = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    read.add(line.trim());
                }
            }
            lines = read;
        } catch (IOException e) {
            Log.e("ImageParser", "Could not read the image " + path, e);
        }
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the silicon id, silicon revision and checksum type, each as hex digits.
     */
    public String[] readHeader() {
        String header = lines.get(0);
        return new String[]{header.substring(0, 8), header.substring(8, 10), header.substring(10, 12)};
    }

    public int getRowCount() {
        return lines.size() - 1;
    }

    /**
     * Reads every row, reporting the number read so far to the callback after each one.
     */
    public ArrayList<FlashRow> readRows() {
        ArrayList<FlashRow> rows = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            FlashRow row = new FlashRow();
            row.arrayId = Integer.parseInt(line.substring(1, 3), 16);
            // The file gives the row number high byte first; rowAddress keeps it low byte first
            row.rowAddress = line.substring(5, 7) + line.substring(3, 5);
            row.dataLength = Integer.parseInt(line.substring(7, 11), 16);
            row.data = new byte[row.dataLength];
            for (int j = 0; j < row.dataLength; j++) {
                int pos = 11 + 2 * j;
                row.data[j] = (byte) Integer.parseInt(line.substring(pos, pos + 2), 16);
            }
            int end = 11 + 2 * row.dataLength;
            row.checksum = Integer.parseInt(line.substring(end, end + 2), 16);
            rows.add(row);

            if (callback != null) {
                callback.onRowsRead(rows.size());
            }
        }
        return rows;
    }
}
