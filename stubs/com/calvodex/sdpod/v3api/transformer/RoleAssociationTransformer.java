// Stand-in for the service-desk platform's RoleAssociationTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class RoleAssociationTransformer {
}
