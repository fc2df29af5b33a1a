// Stand-in for the service-desk platform's AssetDefAction: the asset form action; on a given asset it fills the form with the asset's details.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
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
            fillDetails((AssetDefForm) form, id, new Vector(), request, assetDO);
            request.setAttribute("assetDO", assetDO);
        }
        return mapping.findForward("assetPage");
    }

    /** The select boxes' default choices (none). */
    public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
        return new JSONObject();
    }

    /** The plain default: the asset's owner is what the form already holds. */
    public void fillDetails(AssetDefForm f, Long assetID, Vector udfVector, HttpServletRequest request, DataObject editAssetDO) throws Exception {
    }
}
