// Stand-in for the service-desk platform's UserGroupTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class UserGroupTransformer {
}
