// Stand-in for the service-desk platform's ChangeProjectAssociationHandler: an association entity handled like any other.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

public class ChangeProjectAssociationHandler extends DefaultEntityHandler {
    public ChangeProjectAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }
}
