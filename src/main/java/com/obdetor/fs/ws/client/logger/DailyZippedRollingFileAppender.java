package com.obdetor.fs.ws.client.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A file appender that rolls its file over when the period of its DatePattern changes, daily by
 * default. The old file "app.log" becomes "app.log.2007-01-27.1", and a BackupZipTask then zips
 * that period's backups into "app.log.2007-01-27.zip" and deletes them.
 */
public class DailyZippedRollingFileAppender extends FileAppender {

	/** Period suffix format, as in log4j's DailyRollingFileAppender. */
	private String datePattern = "'.'yyyy-MM-dd";

	private SimpleDateFormat periodFormat = new SimpleDateFormat(datePattern);

	/** Period suffix of the open file. */
	private String currentPeriod = null;

	/** Index of the newest backup of the period rolled over last; BackupZipTask zips 1 to it. */
	int currentBackupIndex = 0;

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
		this.periodFormat = new SimpleDateFormat(datePattern);
	}

	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * Opens the file; an existing file belongs to the period it was last written in.
	 */
	public void activateOptions() {
		super.activateOptions();
		if (fileName != null) {
			File file = new File(fileName);
			currentPeriod = periodFormat.format(new Date(file.exists() ? file.lastModified() : System.currentTimeMillis()));
		}
	}

	/**
	 * "app.log" with index 1 gives "app.log.1".
	 */
	String getIndexedFileName(String baseFile, int index) {
		return baseFile + "." + index;
	}

	protected void subAppend(LoggingEvent event) {
		String period = periodFormat.format(new Date(event.timeStamp));
		if (currentPeriod != null && !period.equals(currentPeriod)) {
			rollOver(period);
		}
		super.subAppend(event);
	}

	private void rollOver(String period) {
		String baseFile = fileName + currentPeriod;
		currentBackupIndex = 1;
		while (new File(getIndexedFileName(baseFile, currentBackupIndex)).exists()) {
			currentBackupIndex++;
		}
		closeFile();
		if (!new File(fileName).renameTo(new File(getIndexedFileName(baseFile, currentBackupIndex)))) {
			LogLog.error("Failed to rename [" + fileName + "] for rollover.");
		}
		try {
			setFile(fileName, false, bufferedIO, bufferSize);
		} catch (IOException e) {
			errorHandler.error("setFile(" + fileName + ", false) call failed.");
		}
		currentPeriod = period;
		try {
			new BackupZipTask(baseFile, this).start();
		} catch (FileNotFoundException e) {
			LogLog.error(e.toString());
		}
	}
}
