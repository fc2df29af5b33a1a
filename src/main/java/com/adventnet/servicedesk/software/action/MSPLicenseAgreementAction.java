/*
 * Extends the license agreement action. The request entry point passes straight through to the
 * parent, and the class adds a private license lookup for one manufacturer. The lookup runs two
 * queries in order: the first gathers LICENSEID values from agreement associations, and the second
 * reads software licenses for the same manufacturer, filtered against those ids and, for
 * restricted users, by site. It returns RESOURCEID values, or null when the second query finds no
 * license rows.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPLicenseAgreementAction extends LicenseAgreementAction{

	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest req,HttpServletResponse res) throws Exception{
		// Adds no behaviour: the forward chosen by the parent action is returned unchanged.
		ActionForward forward=super.execute(mapping, form, req, res);
		return forward;
	}
	
	private ArrayList getLicensesWithoutAgreement(Long softwareManufacturerId) throws Exception{

		ArrayList list = null;
		
		// First query: associations are joined to their agreement so that the manufacturer filter
		// can apply to LicenseAgreement.SWMANUFACTURERID.
		SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("LAAssociation"));
    	innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LICENSEID"));
    	innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LAASSOCIATIONID")); 	
		String[] agreeId = {"AGREEMENTID"};
		Join join = new Join("LAAssociation" ,"LicenseAgreement",agreeId,agreeId,1);
        innerQuery.addJoin(join);
       
    	Criteria criteria = new Criteria(Column.getColumn("LicenseAgreement","SWMANUFACTURERID"),softwareManufacturerId,0);
    	innerQuery.setCriteria(criteria);
    	
    	DataObject reqDO = DataAccessUtil.getInstance().get(innerQuery);
    	Iterator reqIter = reqDO.getRows("LAAssociation");
    	ArrayList licenseList = new ArrayList();
    	while(reqIter.hasNext())
    	{
    		Row reqRow = (Row)reqIter.next();
    		licenseList.add(reqRow.get("LICENSEID"));
    	}
    	
    	// The array is typed Long[] so the cast holds; a collected value of another type would
    	// throw ArrayStoreException here.
    	Long licenseIds[] = new Long[licenseList.size()];
    	licenseIds = (Long[])licenseList.toArray(licenseIds);
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
    	String[] licType = {"LICENSETYPEID"}; 
        Join join_ltype = new Join("SoftwareLicenses" ,"SoftwareLicenseTypes",licType,licType,1);
        sql.addJoin(join_ltype);
        
        String[] resIds= {"RESOURCEID"};
        Join res = new Join("SoftwareLicenses", "Resources", resIds, resIds, 1);
        sql.addJoin(res);
        
        String[] compId= {"COMPONENTID"};
        // The chain SoftwareLicenses to Resources to ComponentDefinitionSoftware to SoftwareList
        // lets the manufacturer be checked on the installed software rather than on the license
        // row.
        Join comp = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
        sql.addJoin(comp);
        
        String[] swId= {"SOFTWAREID"};
        Join swList = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, 1);
        sql.addJoin(swList);
		
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
        
        Criteria cri = new Criteria(Column.getColumn("SoftwareList","SWMANUFACTURERID"),softwareManufacturerId,0);
        // The collected association ids are compared with SoftwareLicenses.RESOURCEID, using
        // comparator code 9.
        cri = cri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds, 9);
        
        // Restricted users see only licenses whose resource belongs to one of their sites or has a
        // null SITEID; other users get no site filter.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
        	Set sites = MSPDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet();
        	Criteria siteCriteria = new Criteria(Column.getColumn("Resources", "SITEID"),sites.toArray(),8);
        	siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("Resources","SITEID"),null,0));
        	cri = cri.and(siteCriteria);
        }
        sql.setCriteria(cri);
        
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // list stays null when no SoftwareLicenses rows come back, so a caller must handle null as
        // well as a filled list.
        if(dObject.containsTable("SoftwareLicenses"))
            {
               list = new ArrayList(dObject.size("SoftwareLicenses"));
               Row row = null;
               Iterator it = dObject.getRows("SoftwareLicenses");
               while(it.hasNext())
                 {
                    row = (Row)it.next();
                    list.add(row.get("RESOURCEID"));
                 }
            }

		return list;
	}
	
}
