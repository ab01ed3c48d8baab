/*
 * Registers the plug-in's services with the OSGi framework when the bundle starts. It registers
 * one installation node service, ten program node services and one daemon service. A single daemon
 * service object is shared: it is handed to the installation node service and is also registered
 * itself, so both refer to the same daemon. Stopping the bundle does nothing.
 */
package com.fenvenix.urcap.gocator.daemon.impl;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		// Created first because the installation node service takes it in its constructor. It is
		// registered last, under DaemonService.
		GocatorDaemonService daemonService = new GocatorDaemonService();
		GocatorInstallationNodeService installationNodeService = new GocatorInstallationNodeService(daemonService);
		context.registerService(InstallationNodeService.class, installationNodeService, null);
		context.registerService(ProgramNodeService.class, new GocCalibProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocConnectProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocLoadJobProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocTriggerProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocScanProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocReceiveProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocCommandProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocConveyorProgramNodeService(), null);		
		context.registerService(ProgramNodeService.class, new GocValidProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GocInvalidProgramNodeService(), null);
		context.registerService(DaemonService.class, daemonService, null);
	}
	
	public void stop(BundleContext context) throws Exception {
	}
}
