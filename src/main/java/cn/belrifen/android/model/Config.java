/*
 * Serializable holder for a host and a logo string, with serialVersionUID fixed at 1.
 */
package cn.belrifen.android.model;

import java.io.Serializable;

public class Config implements Serializable {

	private static final long serialVersionUID = 1L;
	private String host;
	private String logo;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

}
