/*
 * Subclass of CIExecutor that adds only a public no-argument constructor and a factory method that
 * builds a new instance on each call.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

public class MSPCIExecutor extends CIExecutor {
	
	public MSPCIExecutor() {
		//does nothing
	}
	
	public static MSPCIExecutor getInstance() {
		MSPCIExecutor ciexecutor = new MSPCIExecutor();
		return ciexecutor;
	}

}
