// Stand-in for the service-desk platform's ProblemChangeAssociationHandler: an association entity handled like any other.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

public class ProblemChangeAssociationHandler extends DefaultEntityHandler {
    public ProblemChangeAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }
}
