/*
 * Handles the admin screen for additional fields on CI types, choosing its work from the "mode"
 * request parameter. "add" creates an attribute and forwards to the field page. "delete", "edit"
 * and "update" write a JSON reply straight to the response. Any other mode shows the page filtered
 * to "people". Add, delete and update are refused unless the request is a POST. For the account CI
 * type, adding or deleting an attribute also adds or removes a matching SDPIntegFieldDetails row
 * under the "Account" integration module, so that table follows the attribute list.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.form.MSPAccountCIAdditionalFieldForm;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPAccountCIAdditionalFields
{
    private static Logger logger=Logger.getLogger(MSPAccountCIAdditionalFields.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(request);
        MSPAccountCIAdditionalFieldForm addFieldForm=(MSPAccountCIAdditionalFieldForm) form;
        String mode=request.getParameter("mode");
        request.setAttribute("tabName","Admin");

        // The POST check runs before any mode is handled, so a refused request changes nothing.
        // "edit" is not in the list because it only reads data, so it works over GET. Ajax
        // callers, marked by the X-Requested-With header, get a JSON failure with the auth error
        // message; all other callers are forwarded to AuthError.
        if(!"POST".equals(request.getMethod()) && Arrays.asList("add","delete","update").contains(mode))
        {
            if ("XMLHttpRequest".equals(request.getHeader("X-Requested-With")))
            {
                JSONObject obj = new JSONObject();
                obj.put("status", "failure");
                obj.put("respMessage", bnd.getString("sdp.common.operation.autherror"));
                writeJSONToStream(obj, response);
                return null;
            }
            else
            {
                return mapping.findForward("AuthError");
            }
        }
        if("add".equals(mode)) {
            // A null id means addCIAttribute already caught and logged the failure. Throwing here
            // keeps the page from showing as if the field had been saved.
            Long addedAttributeId=addCIAttribute(addFieldForm);
            if(addedAttributeId==null) {
                throw new Exception("Attribute "+addFieldForm.getFieldName()+" could not be added for CI Type "+addFieldForm.getCiType());
            }
            // Sets the page filter to the CI type just changed, so the page opens on that type
            // rather than the default "people".
            request.setAttribute("filterType",addFieldForm.getCiType());
            return mapping.findForward("AccountCIAddFieldPage");

        }
        else if("delete".equals(mode)) {
            String attributeId=request.getParameter("attributeId");
            String ciTypeId=request.getParameter("ciTypeId");
            // Both ids are parsed before anything is deleted. A missing or non-numeric parameter
            // throws NumberFormatException out of execute, and no JSON reply is written.
            JSONObject jsonDelObj=deleteAttribute(Long.valueOf(attributeId),Long.valueOf(ciTypeId));
            writeJSONToStream(jsonDelObj,response);
            return null;
        }

        else if("edit".equals(mode))
        {
            String attributeId=request.getParameter("attributeId");
            String ciTypeId=request.getParameter("ciTypeId");
            // The ids are passed as raw strings. getAttributeProperties parses only the attribute
            // id and echoes the CI type id back in the JSON.
            JSONObject jsonEditObj=getAttributeProperties(attributeId,ciTypeId);
            writeJSONToStream(jsonEditObj,response);
            return null;

        }
        else if("update".equals(mode)){
            Long updatedAttributeId=updateCIAttribute(request);
            JSONObject jsonUpdateObject = new JSONObject();
            // updateCIAttribute returns -1 on any caught failure, so this Long-to-int comparison
            // is the only place success and failure are told apart.
            if(updatedAttributeId!=-1){
                jsonUpdateObject.put("status", "success");
                jsonUpdateObject.put("respMessage",bnd.getString("sdp.admin.additionalfields.update.success"));
            }
            else{
                jsonUpdateObject.put("status", "failure");
                jsonUpdateObject.put("respMessage", bnd.getString("sdp.admin.additionalfields.update.failure"));
            }
            writeJSONToStream(jsonUpdateObject,response);

            return null;
        }
        else
        {
            // Reached when mode is absent or not recognised, which is the plain page load.
            request.setAttribute("filterType","people");
            return mapping.findForward("AccountCIAddFieldPage");
        }


    }

    /**
     * Expects an object with a "values" array and copies it in order. For example,
     * {"values":["Low","High"]} gives ["Low","High"]. Bad JSON or a missing "values" key throws a
     * JSONException, which each caller's catch block turns into a failure.
     */
    private String[] getArrayFromJSON(String pickListJSON) throws Exception {
        JSONObject jsonObject = new JSONObject(pickListJSON);
        JSONArray jsonArr = jsonObject.getJSONArray("values");
        String[] strArr = new String[jsonArr.length()];
        for (int i=0; i<jsonArr.length(); i++) {
            strArr[i] = jsonArr.getString(i);
        }
        return strArr;
    }

    private Long updateCIAttribute(HttpServletRequest request)
    {
        // This is parsed outside the try block, so a bad attributeId propagates out of execute
        // instead of producing the -1 failure reply.
        Long attributeId=Long.valueOf(request.getParameter("attributeId"));
        String ciType=request.getParameter("ciType");
        try {
            // Pick-list values reach CMDBUtil.updateCIAttribute only as the "pickListValues"
            // request attribute. If pickListJSON is absent or empty, the attribute is never set.
            if("pick-list".equals(request.getParameter("fieldType"))){
                String pickListJSON = request.getParameter("pickListJSON");
                if(pickListJSON != null && !"".equals(pickListJSON)){
                    String[] pickListValues = getArrayFromJSON(pickListJSON);
                    request.setAttribute("pickListValues", pickListValues);
                }
            }
            attributeId=CMDBUtil.updateCIAttribute(request,attributeId,CMDBUtil.getInstance().getCITypeId(ciType));
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception when updating attribute {0} for CI Type {1}",new Object[]{attributeId,ciType});
            e.printStackTrace();
            // -1 is the failure marker that execute checks for.
            attributeId=-1L;
        }
        return attributeId;
    }

    /**
     * Works in two phases. If the attribute cannot be created, it returns null. If the integration
     * row cannot be written afterwards, that is only logged, and the new id is still returned, so
     * the attribute stays.
     */
    protected Long addCIAttribute(MSPAccountCIAdditionalFieldForm addFieldForm)
    {

       String fieldName=addFieldForm.getFieldName();
       String ciType=addFieldForm.getCiType();
        String[] pickListValues = null;
        Long attributeId=null;
        try
        {

            String defaultValue = "";
            String description=addFieldForm.getDescription();
            String fieldType=addFieldForm.getFieldType();
            String dataType=addFieldForm.getDataType();
            Long ciTypeId=CMDBUtil.getInstance().getCITypeId(ciType);
            // Only single-line and multi-line fields carry a default value. Pick-list fields take
            // their values from the JSON, and every other field type keeps the empty default.
            if("single-line".equals(fieldType)) defaultValue = addFieldForm.getSingleLineDefaultValue();
            else if("multi-line".equals(fieldType)) defaultValue = addFieldForm.getMultiLineDefaultValue();
            else if("pick-list".equals(fieldType)){
                String pickListJSON = addFieldForm.getPickListJSON();
                pickListValues = getArrayFromJSON(pickListJSON);
            }
            attributeId=CMDBUtil.addCIAttribute(fieldName,description,dataType,fieldType,pickListValues,ciTypeId,null,defaultValue);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception when adding attribute {0} for CI Type {1}",new Object[]{fieldName,ciType});
            e.printStackTrace();
            return null;
        }
        try{
            // The integration row is written only when the CI type is the account CI type.
            if(CMDBUtil.getInstance().getCITypeId(addFieldForm.getCiType()).equals(AccountUtil.getInstance().getAccountCITypeID())){
                // Reads back the column name that CMDBUtil assigned to the new attribute. The
                // SDPIntegFieldDetails row is keyed by that column name, not by the field name.
                String attributeColumn = (String)DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),attributeId,0), "COLUMNNAME");
                String ciTable=CMDBUtil.getCITypeTableName(CMDBUtil.getInstance().getCITypeId(addFieldForm.getCiType()));
                // Looks up the id of the integration module named "Account". It becomes
                // SDPMODULEID in the new row.
                Long accountIntegModuleId=(Long)DBUtilities.getInstance().getResultObject("SDPIntegModuleDetails", new Criteria(Column.getColumn("SDPIntegModuleDetails", "MODULENAME"), "Account", 0),"MODULEID");
                Row integSDPAFRow = new Row("SDPIntegFieldDetails");
                integSDPAFRow.set("SDPMODULEID",accountIntegModuleId);
                integSDPAFRow.set("TABLENAME",ciTable);
                integSDPAFRow.set("COLUMNNAME",attributeColumn);
                integSDPAFRow.set("DISPLAYVALUE",addFieldForm.getFieldName());
                DataObject integFieldDO = ResourcesUtil.getInstance().constructDataObject();
                integFieldDO.addRow(integSDPAFRow);
                ResourcesUtil.getInstance().add(integFieldDO);
            }
        }
        catch (Exception e){
            // The attribute is already saved at this point, so a failure here leaves it without an
            // integration row.
            logger.log(Level.SEVERE,"Exception {0}",e);
        }


        return attributeId;

    }

    protected JSONObject deleteAttribute(Long attributeId, Long ciTypeId)throws Exception
    {
        // Any CI type other than the account type skips the integration cleanup and is deleted
        // directly.
        if(!AccountUtil.getInstance().getAccountCITypeID().equals(ciTypeId)) return deleteCIAttribute(attributeId,ciTypeId);
        else{

            Criteria deleteCriteria = null;
            try{
                // The lookup runs before deleteCIAttribute, so it reads the attribute's row as it
                // stands before the delete. All four fields of the criteria come from that row and
                // the CI type: table, column, module and display value.
                DataObject attributeDO = DataAccessUtil.getInstance().get( "Attributes",new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),attributeId,0));
                if(attributeDO.containsTable("Attributes")){
                    Row attributeRow =  attributeDO.getRow("Attributes");
                    String attributeColumn = (String)attributeRow.get("COLUMNNAME");
                    String displayValue = (String)attributeRow.get("ATTRIBUTE");
                    String ciTable=CMDBUtil.getCITypeTableName(ciTypeId);
                    Long accountIntegModuleId=(Long)DBUtilities.getInstance().getResultObject("SDPIntegModuleDetails", new Criteria(Column.getColumn("SDPIntegModuleDetails", "MODULENAME"), "Account", 0),"MODULEID");
                    deleteCriteria = new Criteria(Column.getColumn("SDPIntegFieldDetails", "TABLENAME"), ciTable , 0);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "COLUMNNAME"), attributeColumn , 0));
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "SDPMODULEID"), accountIntegModuleId , 0));
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SDPIntegFieldDetails", "DISPLAYVALUE"), displayValue , 0));
                }
            }
            catch(Exception e){
                // A lookup failure leaves deleteCriteria null. The attribute is still deleted, but
                // no integration row is removed.
                logger.log(Level.SEVERE,"Exception {0}",e);
            }
            JSONObject returnValue = deleteCIAttribute(attributeId,ciTypeId);
            // The integration row is removed only after the attribute delete reports "success". A
            // failed delete therefore keeps both.
            if("success".equals(returnValue.get("status")) && deleteCriteria != null) {
                DataAccessUtil.getInstance().delete(deleteCriteria);
            }
            return returnValue;
        }
    }

    /**
     * Turns the outcome of CMDBUtil.deleteAttributes into a JSON status and a localised message. A
     * failed delete is reported, not thrown. Only an error while building the JSON is thrown.
     */
    protected JSONObject deleteCIAttribute(Long attributeId,Long ciTypeId) throws Exception
    {
        StringBuilder respMessage = new StringBuilder();
        String result = null;

        try
        {
            CMDBUtil.deleteAttributes(ciTypeId,attributeId,true);
            logger.log(Level.INFO,"Attribute {0} for CI Type {1} deleted successfully",new Object[]{attributeId,ciTypeId});
            respMessage = respMessage.append(ResourcesUtil.getInstance().getResourceBundle().getString("sdp.admin.additionalfields.delete.success"));// No I18N
            result = "success";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "failure";
            logger.log(Level.SEVERE,"Exception when deleting attribute {0} for CI Type {1}",new Object[]{attributeId,ciTypeId});
            respMessage = respMessage.append(ResourcesUtil.getInstance().getResourceBundle().getString("sdp.admin.additionalfields.delete.failure"));// No I18N
        }

        try
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("status",result);
            jsonObj.put("respMessage",respMessage.toString());
            return jsonObj;
        }
        catch (JSONException e)
        {
            logger.log(Level.SEVERE,"Exception when constructing JSON for delete attribute response - attributeId {0} for CI Type {1}",new Object[]{attributeId,ciTypeId});
            e.printStackTrace();
            throw e;
        }

    }
    /**
     * Returns null when no Attributes row exists for the id. Otherwise it returns name,
     * description, CI type id, data type and field type, plus either "values" or "defaultValue".
     */
    private JSONObject getAttributeProperties(String attributeId,String ciTypeId) throws Exception
    {
        DataObject attributeDO = CMDBUtil.getAttributeDO(Long.valueOf(attributeId));
        JSONObject jsonObject=null;
        if(attributeDO!=null && attributeDO.containsTable("Attributes"))
        {
             jsonObject = new JSONObject();
            Row attributeRow = attributeDO.getRow("Attributes");
            Integer dataTypeId = (Integer)attributeRow.get("DATATYPEID");
            try{
                // The stored name is first tried as a resource bundle key. If the lookup throws,
                // the raw stored name is used, so user-typed names still show.
                jsonObject.put("fieldName", ResourcesUtil.getInstance().getResourceBundle().getString((String) attributeRow.get("ATTRIBUTE")));
            }
            catch (Exception e){
                jsonObject.put("fieldName", (String) attributeRow.get("ATTRIBUTE"));
            }
            jsonObject.put("description", (String) attributeRow.get("DESCRIPTION"));
            jsonObject.put("ciTypeId",ciTypeId);
            jsonObject.put("dataType", CMDBUtil.getInstance().getAttributeDataType(dataTypeId));
            String fieldType = (String) attributeRow.get("TYPEOFFIELD");
            jsonObject.put("fieldType",fieldType);
            // Pick-list fields list one entry per PicklistValues row, or an empty array when there
            // are none. Every other field type reports its DEFAULT_VALUE instead.
            if("pick-list".equals(fieldType)) {
                JSONArray valuesArr = new JSONArray();
                if (attributeDO.containsTable("PicklistValues")) {
                    Iterator itr = attributeDO.getRows("PicklistValues");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        valuesArr.put(row.get("VALUE"));
                    }
                }
                jsonObject.put("values", valuesArr);
            }
            else{
                jsonObject.put("defaultValue", (String) attributeRow.get("DEFAULT_VALUE"));
            }

        }
        return jsonObject;
    }
    private void writeJSONToStream(JSONObject jsonObj,HttpServletResponse response) throws Exception
    {
        // The content type string is sent exactly as written here.
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(jsonObj.toString());
        // The writer is closed after the single print, which ends the response. That is why
        // callers return null instead of a forward.
        response.getWriter().close();

    }
}
