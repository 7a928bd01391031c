/*
 * Stand-in for the larger program's provisioning model: a plug-in or included feature of a feature.
 */
package com.ibm.team.repository.provision.model;

public class Descriptor {

	private final String id;
	private final String version;
	private final DescriptorType type;

	public Descriptor(String id, String version, DescriptorType type) {
		this.id = id;
		this.version = version;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public DescriptorType getType() {
		return type;
	}
}
