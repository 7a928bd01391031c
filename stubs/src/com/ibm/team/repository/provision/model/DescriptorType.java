/*
 * Stand-in for the larger program's provisioning model: what a feature's descriptor names.
 */
package com.ibm.team.repository.provision.model;

public class DescriptorType {

	/** A feature included by another feature. */
	public static final DescriptorType includesDescriptorType = new DescriptorType();

	/** A plug-in, installed as a bundle. */
	public static final DescriptorType pluginDescriptorType = new DescriptorType();
}
