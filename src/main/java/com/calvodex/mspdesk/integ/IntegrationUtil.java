/*
 * Reads per-product settings from the ThirdpartyIntegration table through one lazily created
 * shared instance.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The third-party products integrated with the desk (ThirdpartyIntegration). */
public class IntegrationUtil {

	/** Integrated products, by their SOFTWARENAME. */
	public enum IntegrationSoftware {
		/**
		 * The constant's name, through toString, is the SOFTWARENAME value looked up.
		 */
		ADMP
	}

	private static IntegrationUtil instance = null;

	public synchronized static IntegrationUtil getInstance() {
		if (instance == null) {
			instance = new IntegrationUtil();
		}
		return instance;
	}

	/** The log level set for the product (IntegLogger.INFO or DETAIL), INFO when none is set. */
	public int getLogLevel(IntegrationSoftware software) throws Exception {
		Object level = DBUtilities.getInstance().getResultObject("ThirdpartyIntegration", new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), software.toString(), QueryConstants.EQUAL), "LOGLEVEL");
		// The stored LOGLEVEL is parsed from its text form, so a row holding 2 gives 2; a
		// non-numeric value throws NumberFormatException.
		return level == null ? IntegLogger.INFO : Integer.parseInt(level.toString());
	}
}
