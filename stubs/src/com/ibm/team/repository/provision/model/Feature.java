/*
 * Stand-in for the larger program's provisioning model: a feature of an update site.
 */
package com.ibm.team.repository.provision.model;

public class Feature {

	private final String id;
	private final String version;
	private final String label;
	private final String categoryName;

	public Feature(String id, String version, String label, String categoryName) {
		this.id = id;
		this.version = version;
		this.label = label;
		this.categoryName = categoryName;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String getLabel() {
		return label;
	}

	public String getCategoryName() {
		return categoryName;
	}
}
