/*
 * Stand-in for the maker's Adms ad-popup library, which is not published.
 */
package com.valnelin.adms;

public interface AdmsPopupListener {
	void onPopuoOpen();

	void onPopuoFailed();

	void onPopuoClosed();

	void onPopuoFinish();
}
