// Stand-in for the service-desk platform's AssetDefAction: the asset form action; on a given asset it fills the form with the asset's details
// and its owner; a POST gives the asset the form's owner (ResourceOwner) when validateAsset allows it.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssetDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("selectedDataForSelect2", fillDefaultSelectedData(request.getLocale()));
        String assetID = request.getParameter("assetID");
        if (assetID != null && assetID.matches("\\d+")) {
            Long id = Long.valueOf(assetID);
            DataObject assetDO = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, 0));
            if ("POST".equalsIgnoreCase(request.getMethod())) {
                saveOwner(this::validateAsset, id, (AssetDefForm) form, assetDO, request);
            }
            fillOwner(id, (AssetDefForm) form);
            fillDetails((AssetDefForm) form, id, new Vector(), request, assetDO);
            request.setAttribute("assetDO", assetDO);
        }
        return mapping.findForward("assetPage");
    }

    interface OwnerCheck {
        boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception;
    }

    /** Whether the user (else the department) may own an asset of the site: the plain default allows any. */
    public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {
        return true;
    }

    /** Gives the asset the form's owner (ResourceOwner: user and department) when the check allows it for the asset's site. */
    static void saveOwner(OwnerCheck check, Long resourceId, AssetDefForm f, DataObject assetDO, HttpServletRequest request) throws Exception {
        Object site = assetDO.getFirstValue("Resources", "SITEID");
        if (!check.validateAsset(f.getUser(), f.getDepartment(), site == null ? null : site.toString())) {
            ServiceDeskUtil.addFailureMessage(request, "The owner is not of the asset's account.", true);
            return;
        }
        DataAccess.delete("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, 0));
        Row owner = new Row("ResourceOwner");
        owner.set("RESOURCEID", resourceId);
        owner.set("USERID", f.getUser() == null || f.getUser().isEmpty() ? null : Long.valueOf(f.getUser()));
        owner.set("DEPTID", f.getDepartment() == null || f.getDepartment().isEmpty() ? null : Long.valueOf(f.getDepartment()));
        DataAccess.add(owner);
    }

    /** A form naming no owner shows the asset's owner. */
    static void fillOwner(Long resourceId, AssetDefForm f) throws Exception {
        Row owner = DataAccess.get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, 0)).getFirstRow("ResourceOwner");
        if (owner != null && f.getUser() == null && f.getDepartment() == null) {
            f.setUser(owner.getString("USERID"));
            f.setDepartment(owner.getString("DEPTID"));
        }
    }

    /** The select boxes' default choices (none). */
    public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
        return new JSONObject();
    }

    /** The plain default: the asset's owner is what the form already holds. */
    public void fillDetails(AssetDefForm f, Long assetID, Vector udfVector, HttpServletRequest request, DataObject editAssetDO) throws Exception {
    }
}
