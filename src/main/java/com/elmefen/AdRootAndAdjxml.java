package com.elmefen;

/**
 * A parsed feed together with the feed's XML text.
 */
public class AdRootAndAdjxml<E> {
	private final String adjxml;
	private final E adroot;

	public AdRootAndAdjxml(String adjxml, E adroot) {
		this.adjxml = adjxml;
		this.adroot = adroot;
	}

	public E getAdrootValue() {
		return adroot;
	}

	public String getAdjxmlValue() {
		return adjxml;
	}
}
