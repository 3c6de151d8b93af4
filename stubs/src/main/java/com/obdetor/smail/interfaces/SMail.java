package com.obdetor.smail.interfaces;

import com.obdetor.smail.exception.SMailException;

import java.io.OutputStream;

/**
 * Stand-in for the maker's secure mail library, which is not available here: a mail that writes
 * itself as the content of a .smail file.
 */
public interface SMail {

	/**
	 * @param provider
	 *            security provider name; "-1" selects the default one
	 */
	public void writeToStream(String provider, OutputStream out) throws SMailException;
}
