/*
 * Looks up the accounts of a knowledge base topic group: the ACCOUNTID values of its
 * TopicGroupsAccountMapping rows.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;

/** Accounts of the knowledge base topics (TopicGroupsAccountMapping). */
public class MSPTopicUtil {

	/**
	 * Lazily created shared instance.
	 */
	private static MSPTopicUtil instance = null;

	public synchronized static MSPTopicUtil getInstance() {
		if (instance == null) {
			instance = new MSPTopicUtil();
		}
		return instance;
	}

	/** Account ids of the topic; an entry 0 stands for all accounts. */
	public ArrayList getAccountsForTopic(Long topicId) throws Exception {
		// Copies the result vector into a new ArrayList in the same order, so the caller owns the
		// returned list.
		return new ArrayList(DBUtilities.getInstance().getResultVector("TopicGroupsAccountMapping", new Criteria(Column.getColumn("TopicGroupsAccountMapping", "TOPICGROUPID"), topicId, QueryConstants.EQUAL), "ACCOUNTID"));
	}
}
