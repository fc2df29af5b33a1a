/*
 * A solution listener whose after-event step only delegates to SolutionListener, so it behaves
 * exactly as its parent does there.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

public class MSPSolutionListener extends SolutionListener{

	private static Logger logger=Logger.getLogger(MSPSolutionListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
	}



}
