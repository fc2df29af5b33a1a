// Stand-in for the service-desk platform's ProjectRequestAssociationHandler: an association entity handled like any other.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

public class ProjectRequestAssociationHandler extends DefaultEntityHandler {
    public ProjectRequestAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }
}
