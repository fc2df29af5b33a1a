// Stand-in for the service-desk platform's MetaDataUtil.
package com.adventnet.db.persistence.metadata.util;

public class MetaDataUtil {
}
