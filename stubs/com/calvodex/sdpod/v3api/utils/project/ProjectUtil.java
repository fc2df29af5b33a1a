// Stand-in for the service-desk platform's ProjectUtil (V3 API): criteria for the projects a field may refer to, and the template members a new project takes.
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;

public class ProjectUtil {
    private static ProjectUtil instance;

    /** The instance of the class registered in its place (v3api-overrides.properties), else of this one. */
    public static synchronized ProjectUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (ProjectUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(ProjectUtil.class);
        }
        return instance;
    }

    public Criteria getCriteriaForAllowedValues(Criteria cri, Long referringEntityId, Field referringField, Object refEntData, APIRequest apiRequest) throws Exception {
        return cri;
    }

    /** The members of a project template (its members list) a project made from it takes: all of them. */
    public JSONArray removeProjectTemplateBlockedUsers(JSONArray templateRespArray) throws Exception {
        return templateRespArray;
    }
}
