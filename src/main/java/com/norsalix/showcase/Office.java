package com.norsalix.showcase;

import java.io.Serializable;

/**
 * One office as read from the "office" list in Firebase; it travels to InfoActivity as the
 * "office" extra.
 */
public class Office implements Serializable {

	public String Region;
	public String PrivacyPolicy;
	public String Address;
	public String Email;
	public String Website;
	public String Phone;

	public Office() {
	}

}
