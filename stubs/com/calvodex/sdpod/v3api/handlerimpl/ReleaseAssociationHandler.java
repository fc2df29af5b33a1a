// Stand-in for the service-desk platform's ReleaseAssociationHandler: an association entity handled like any other.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

public class ReleaseAssociationHandler extends DefaultEntityHandler {
    public ReleaseAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }
}
