package com.obdetor.fs.ws.client.util;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * This class is responsible for getting Date from and writing Date to FSConsole
 * format. FS console handles only String format of date. eg:
 * "2007:1:27:5:45:45" Here last number denotes seconds and first number denotes
 * year. All six fields (year, month, day, hour, minute, second) are required
 * and the year must not be earlier than 1900.
 * 
 */
public class WSClientDateUtil {
	/**
	 * format a calendar object to match FS date format.
	 * 
	 * @param cal
	 *            java calendar object
	 * @return FS format of the date string
	 */
	public static String getDateInFSFormat(Calendar cal) {
		if (cal == null)
			return null;
		StringBuffer returnString = new StringBuffer();
		int year = cal.get(Calendar.YEAR);
		returnString.append(year + ":");
		// Calendar months are zero-based, hence the +1. Fields are not zero-padded, so 27 Jan 2007
		// 05:45:45 is written as "2007:1:27:5:45:45".
		int month = cal.get(Calendar.MONTH) + 1;
		returnString.append(month + ":");
		int date = cal.get(Calendar.DAY_OF_MONTH);
		returnString.append(date + ":");
		// HOUR_OF_DAY runs 0-23, so 5 PM is written as 17 and no AM/PM marker is needed.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		returnString.append(hour + ":");
		int min = cal.get(Calendar.MINUTE);
		returnString.append(min + ":");
		int sec = cal.get(Calendar.SECOND);
		returnString.append(sec);
		return returnString.toString();
	}

	/**
	 * Get java calendar object from a date string
	 * 
	 * @param date
	 *            String in FS format. eg: 2007:1:22:11:2:0
	 * @return calendar object
	 * @throws WSClientException
	 */
	public static Calendar getDateFromFSFormat(String date)
			throws WSClientException {
		final String methodName = WSClientDateUtil.class.getName()
				+ " :: getDateFromFSFormat : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// Starts from a cleared calendar in the default time zone, so that today's day of month
		// cannot roll a shorter month over and the milliseconds are zero.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// A null date is reported with an empty string as the message argument.
		if (date == null)
			throw new WSClientException(-600007,
					new String[] { "" });
		// StringTokenizer skips empty tokens, so "2007::1:5:45:45" yields five tokens and is
		// rejected like any other wrong count.
		StringTokenizer st = new StringTokenizer(date, ":");
		int no_of_expected_tokens = 6;
		int year;
		int month;
		int day;
		int hour;
		int minutes;
		int seconds;
		// Every failure below throws -600007 with the whole input string, never a partial
		// calendar.
		if (st.countTokens() == no_of_expected_tokens) {
			String yearString = st.nextToken();
			try {
				year = Integer.parseInt(yearString);
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			// Years before 1900 are rejected, matching the lower bound stated for the format.
			if (year < 1900) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.YEAR, year);
			String monthString = st.nextToken();
			try {
				// Converted to zero-based, so "1" becomes Calendar.JANUARY (0) before the range
				// check.
				month = Integer.parseInt(monthString) - 1;
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}

			if (month < cal.getActualMinimum(Calendar.MONTH)
					|| month > cal.getActualMaximum(Calendar.MONTH)) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.MONTH, month);
			String dayString = st.nextToken();
			try {
				day = Integer.parseInt(dayString);
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			if (day < cal.getActualMinimum(Calendar.DATE)
					|| day > cal.getActualMaximum(Calendar.DATE)) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.DATE, day);
			String hourString = st.nextToken();
			try {
				hour = Integer.parseInt(hourString);
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			if (hour < cal.getActualMinimum(Calendar.HOUR_OF_DAY)
					|| hour > cal.getActualMaximum(Calendar.HOUR_OF_DAY)) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.HOUR_OF_DAY, hour);
			String minuteString = st.nextToken();
			try {
				minutes = Integer.parseInt(minuteString);
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			if (minutes < cal.getActualMinimum(Calendar.MINUTE)
					|| minutes > cal.getActualMaximum(Calendar.MINUTE)) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.MINUTE, minutes);
			String secondString = st.nextToken();
			try {
				seconds = Integer.parseInt(secondString);
			} catch (Exception e) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			if (seconds < cal.getActualMinimum(Calendar.SECOND)
					|| seconds > cal.getActualMaximum(Calendar.SECOND)) {
				throw new WSClientException(
						-600007, new String[] { date });
			}
			cal.set(Calendar.SECOND, seconds);
			WSClientLibrary.logDebug(methodName + " ENDS. ");
			return cal;
		}
		// Reached only when the token count is not exactly six.
		throw new WSClientException(-600007,
				new String[] { date });
	}
}
