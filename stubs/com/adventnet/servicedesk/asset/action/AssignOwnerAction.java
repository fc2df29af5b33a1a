// Stand-in for the service-desk platform's AssignOwnerAction: the action assigning an owner to an asset; on a given asset it fills the form with the asset's details
// and its owner; a POST assigns the form's owner (ResourceOwner) when validateAsset allows it.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssignOwnerAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getAttribute("selectedDataForSelect2") == null) {
            request.setAttribute("selectedDataForSelect2", fillDefaultSelectedData(request.getLocale()));
        }
        String resourceId = request.getParameter("resourceId");
        if (resourceId != null && resourceId.matches("\\d+")) {
            Long id = Long.valueOf(resourceId);
            DataObject resourceDO = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, 0));
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                AssetDefAction.saveOwner(this::validateAsset, id, (AssignOwnerForm) form, resourceDO, request);
            }
            AssetDefAction.fillOwner(id, (AssignOwnerForm) form);
            fillDetails((AssignOwnerForm) form, id, request, resourceDO);
            request.setAttribute("resourceDO", resourceDO);
        }
        return mapping.findForward("assignOwnerPage");
    }

    /** Whether the user (else the department) may own an asset of the site: the plain default allows any. */
    public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {
        return true;
    }

    public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
        return new JSONObject();
    }

    /** The plain default: the owner is what the form already holds. */
    public void fillDetails(AssignOwnerForm f, Long resourceId, HttpServletRequest request, DataObject resourceDO) throws Exception {
    }
}
