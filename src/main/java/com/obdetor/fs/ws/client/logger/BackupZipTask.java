package com.obdetor.fs.ws.client.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.helpers.LogLog;

/**
 * This class takes backup of old log files into a zip file when new file is
 * rolled over.
 */
class BackupZipTask extends Thread {

    /** Name of base file to be zipped */
    String fileName = null;

    /** Number of archive files */
    int backupCount = -1;

    /** File appender which owns the backup files */
    DailyZippedRollingFileAppender appender = null;

    /**
     * Allocates a zip task
     * 
     * @param file
     *                  file name
     * @param appender
     *                  file appender
     * @throws FileNotFoundException
     *                  Exception
     */
    BackupZipTask(String file, DailyZippedRollingFileAppender appender)
            throws FileNotFoundException {
        // Both values are needed to name the backups, so either one missing is reported as
        // FileNotFoundException.
        if (file == null || appender == null) {
            throw new FileNotFoundException(
                "Either filename or file appender is not specified properly");
        }

        this.fileName = file;
        this.appender = appender;
        // The index is captured once, at construction. A rollover after this point does not change
        // the set of files this task zips and deletes.
        this.backupCount = appender.currentBackupIndex;
    }

    /**
     * Archives the backup files into a zip file in a separate thread.
     */
    public void run() {
        // This runs on its own thread, so there is no caller to pass a failure to. IO errors are
        // only logged.
        try {
            archiveBackups();
        }
        catch (IOException ie) {
            LogLog.error(ie.toString());
        }
    }

    /**
     * Filters backup files and creates a zip of all backup files
     * 
     * @throws IOException
     *                  Exception
     * @throws FileNotFoundException
     *                  Exception
     */
    private void archiveBackups() throws IOException, FileNotFoundException {

        HashMap fileMap = new HashMap();
        String entryName = null;
        int firstBackupIndex = 1;
        String fullName = null;
        File baseFile = new File(fileName);

        // Indexes run from 1 to backupCount inclusive, and missing files are skipped. If
        // backupCount is 0 or -1, the map stays empty and an empty zip is still written.
        for (int i = firstBackupIndex; i <= backupCount; i++) {
            fullName = appender.getIndexedFileName(fileName, i);
            File file = new File(fullName);
            if (file.exists()) {
                // Entries are grouped under the base name with "/", the separator zip entries use.
                // For example, "app.log" with backup "app.log.1" gives the entry
                // "app.log/app.log.1".
                entryName = baseFile.getName() + "/" + file.getName();
                fileMap.put(entryName, file);
            }
        }

        // Add all the files and create a zip
        String zipFileName = fileName + ".zip";
        // The zip is written before anything is deleted. If zipping throws, the deletion loop is
        // never reached and the backups remain. An existing zip of the same name is overwritten.
        zipFiles(zipFileName, fileMap);

        // Delete all back up files
        for (int i = firstBackupIndex; i <= backupCount; i++) {
            // The names are recomputed from the same index range, so exactly the candidates
            // checked above are removed. The result of delete is ignored.
            File file = new File(appender.getIndexedFileName(fileName, i));
            if (file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * Creates zip file for files
     * 
     * @param zipFileName
     *                  zip file name
     * @param fileMap
     *                  System independent file name along with its file object
     * @throws FileNotFoundException
     *                  Exception
     * @throws IOException
     *                  Exception
     */
    private static void zipFiles(String zipFileName, HashMap fileMap)
            throws FileNotFoundException, IOException {

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(
            zipFileName)));
        byte buf[] = new byte[1024];
        File file = null;
        ZipEntry zipEntry = null;
        // HashMap order is unspecified, so the entry order in the zip is not sorted.
        Iterator iter = fileMap.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            file = (File) fileMap.get(key);
            zipEntry = new ZipEntry(key.toString());

            FileInputStream in = new FileInputStream(file);

            // Add ZIP entry to output stream.
            out.putNextEntry(zipEntry);
            // Transfer bytes from the file to the ZIP file
            int len;
            // read returns -1 at end of stream. The 1 KB buffer copies each file in chunks,
            // without loading it whole.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();

            // Complete the entry
            in.close();

        }

        out.close();

    }
}
