/*
 * Drives DailyZippedRollingFileAppender with a per-second date pattern, so two events one second
 * apart fall in different periods and force a rollover. The old period's backup, named with a ".1"
 * suffix, is expected to be zipped and then deleted. That can happen after close returns, so the
 * test polls for up to ten seconds. Expected names are the log path plus the period formatted from
 * the file's modification time.
 */
package com.obdetor.fs.ws.client.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

public class DailyZippedRollingFileAppenderTest {

	private static final String PATTERN = "'.'yyyy-MM-dd-HH-mm-ss";

	private static LoggingEvent event(long time, String message) {
		return new LoggingEvent(Logger.class.getName(), Logger.getLogger("rollover"), time, Level.INFO, message, null);
	}

	@Test
	public void rollsTheOldPeriodIntoAZip() throws Exception {
		File log = new File(Files.createTempDirectory("log").toFile(), "app.log");
		DailyZippedRollingFileAppender appender = new DailyZippedRollingFileAppender();
		appender.setDatePattern(PATTERN);
		appender.setLayout(new PatternLayout("%m%n"));
		appender.setFile(log.getPath());
		appender.activateOptions();
		// The expected backup and zip names are derived from the log file's modification time.
		long opened = log.lastModified();
		String base = log.getPath() + new SimpleDateFormat(PATTERN).format(new Date(opened));
		File backup = new File(base + ".1");
		File zip = new File(base + ".zip");

		appender.doAppend(event(opened, "first"));
		// Coming 1000 ms later, this event lands in the next second's period and rolls the first
		// one over.
		appender.doAppend(event(opened + 1000, "second"));
		appender.close();

		long deadline = System.currentTimeMillis() + 10000;
		// Waits, up to the deadline, until the backup is removed, which marks the end of zipping.
		while (backup.exists() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertFalse("backup not deleted", backup.exists());
		assertTrue(zip.getPath(), zip.exists());
		try (ZipFile entries = new ZipFile(zip)) {
			assertEquals(1, entries.size());
			// The single entry sits in a folder named after the dated base name.
			ZipEntry entry = entries.getEntry(new File(base).getName() + "/" + backup.getName());
			assertNotNull(entries.entries().nextElement().getName(), entry);
			assertEquals("first" + System.lineSeparator(), new String(entries.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("second" + System.lineSeparator(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		// Only the current log and the zip remain in the folder.
		assertEquals(Set.of(log.getName(), zip.getName()), Set.of(log.getParentFile().list()));
	}
}
