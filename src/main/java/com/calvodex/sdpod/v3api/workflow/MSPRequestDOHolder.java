/*
 * Resolves workflow variables for a request, answering any variable whose name starts with
 * "Jobsheet" by rendering a job sheet to PDF and attaching it to the request, and passing every
 * other variable to the parent holder. The job sheet description has its variables filled in
 * first. Its image sources are then rewritten and stylesheet links appended. Finally it is wrapped
 * in a page skeleton and handed, with a helpdesk cookie, to the PDF generator. Local image paths
 * are checked against the root directory, and a path that resolves outside it loses its src.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MSPRequestDOHolder extends RequestDOHolder{

	private static Logger logger = Logger.getLogger(MSPRequestDOHolder.class.getName());

	public MSPRequestDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
		super(ent, oldobj, newobj);
	}

	@Override
	public BaseType getValue(Variable variable) {
		String varName = variable.getName();

		// A bare "Jobsheet" prefix leaves jobSheetId null, which later selects the default job
		// sheet and the unsuffixed file name.
		if(varName != null && varName.startsWith("Jobsheet")){
			Long requestId = getNewEntityObject().getLong("id");

			Long jobSheetId = null;
			if(varName.startsWith("Jobsheet.")) {
				// The id is the text after the last underscore, so "Jobsheet.x_42" gives 42; an
				// unparsable suffix is logged and the id stays null, falling back to the default
				// job sheet.
				int index = varName.lastIndexOf("_");
				try{
					jobSheetId = Long.valueOf(varName.substring(index+1));
				}
				catch(NumberFormatException e){
					logger.log(Level.SEVERE, "Exception occurred while trying to get jobsheet id from dollar variable.");
				}
			}

			// generateJobSheetPDF returns null when any step fails, so the variable then resolves
			// to a wrapped null.
			return BaseType.getBaseType(generateJobSheetPDF(requestId, jobSheetId));
		}

		return super.getValue(variable);
	}

	private JSONObject generateJobSheetPDF(Long requestId, Long jobSheetId){
		// Drops a "bin/../" segment from the root directory, e.g. "/app/bin/../" becomes "/app/",
		// so later relative paths and stylesheet links are built from the real install root.
		String rootPath = SDDataManager.getInstance().getRootDir().replace("bin" + File.separator + ".." + File.separator, "");
		try {
			JobSheetUtil jobSheetUtil = JobSheetUtil.getInstance();

			DataObject jobSheetDO = jobSheetUtil.getJobSheetDO(jobSheetId);

			Row jobSheetRow = jobSheetDO.getFirstRow("JobSheet");
			String descr = (String) jobSheetRow.get("JOBSHEETDESCRIPTION");
			String tempName = null;
			// Only an explicitly chosen job sheet adds its name to the file name.
			if(jobSheetId != null) {
				tempName = (String) jobSheetRow.get("JOBSHEET_NAME");
			}
			String jobSheetFileName = MSPDeskUtil.getInstance().getJobSheetFileName(requestId);
			if(tempName != null) {
				tempName = tempName.replaceAll(" ", "");
				tempName = tempName.replaceAll("\\\\", "_");
				tempName = StringUtil.getInstance().replaceSpecialCharactersInFileName(tempName);
				// For example, a base name "req.pdf" and a sheet named "Site Visit" give
				// "req_SiteVisit.pdf".
				jobSheetFileName = jobSheetFileName.replace(".pdf", "_" +tempName+ ".pdf");
			}
			DataObject dobj = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", requestId));
			// Variables are replaced before image sources are rewritten, so images introduced by
			// variable values are rewritten too.
			descr = jobSheetUtil.replaceVariablesForJobSheet(descr, dobj, requestId, jobSheetId == null ? jobSheetUtil.getDefaultJobSheetId() : jobSheetId,null);
			descr = setSrcPath(descr, rootPath);

			descr = addStylesInDescription(descr, rootPath);


			descr = "<html lang='en' dir='ltr'><head><meta charset='utf-8'><title></title></head><body width='708px'><table border='0' cellpadding='0' cellspacing='0' align='center' width='100%'><tbody><tr><td width='5%' class='noPrint'> </td><td width='90%'><table border='0' cellpadding='0' cellspacing='0' align='center' width='100%'><tbody><tr><td class='paddingTen'><span class='breadcrumbBold'>"+descr+"</span></td></tr></tbody></table></td><td width='5%' class='noPrint'> </td></tr></tbody></table></body></html>";

			JSONArray cookies = new JSONArray();
			// The cookie carries the current helpdesk id and is scoped to the service desk host
			// name.
			cookies.put(new JSONObject().put("name", "PORTALID").put("value", String.valueOf(MDHThreadLocal.getHelpdesk())).put("domain", ServiceDeskUtil.getInstance().getSDHostName()));

			return JobSheetUtil.getInstance().generatePDFAndAttach(requestId,jobSheetFileName,null,null,cookies,null,descr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * API image URLs that already carry a key are kept. Other API URLs become absolute localhost
	 * URLs with an image token. Everything else is treated as a path under rootPath and turned
	 * into a file URL, or its src is removed when it escapes the root.
	 */
	private String setSrcPath(String descr, String rootPath) {
		try {
			Document htmlDoc = Jsoup.parse(descr);
			Elements imgElements = htmlDoc.getElementsByTag("img");
			for (Element imagElement : imgElements) {
				String imgSrc = imagElement.attr("src");
				if (imgSrc.startsWith("/api/v3")) {
					// A URL with both a query and "key=" is assumed to be already tokenised, so it
					// is skipped to avoid appending a second key.
					if (imgSrc.contains("?") && imgSrc.contains("key=")) {
						continue;
					}
					try {
						NavigationInfo navInfo = EntityLocator.getURIParseResult(imgSrc).navigationInfo;
						Long entityId = navInfo.getParentId();
						String entityName = navInfo.getParentEntity().getName();
						imgSrc = ServiceDeskUtil.getInstance().getScheme()+"://localhost:"+ServiceDeskUtil.getInstance().getPort()+imgSrc+"?key="+InlineImageUtil.getInstance().getImageToken(entityName, entityId, null);
						imagElement.attr("src",imgSrc);
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception while trying to replace inline image url", ex);
					}
				} else {
					// A src such as "../../etc/x.png" resolves outside the root, so isWithinRoot
					// rejects it.
					imgSrc=rootPath+imgSrc;
					File imgFile = new File(imgSrc);
					if (!isWithinRoot(imgFile, rootPath)) {
						imagElement.removeAttr("src");
						continue;
					}
					imagElement.attr("src", imgFile.toURL().toString());
				}
			}
			// Jsoup wraps the fragment in html and body, so only the body's inner HTML is
			// returned.
			descr = htmlDoc.body().html();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return descr;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator suffix keeps
	 * "/app2" from counting as inside "/app". An unresolvable path counts as outside.
	 */
	private boolean isWithinRoot(File file, String rootPath) {
		try {
			String base = new File(rootPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The links hold file-system paths rather than web URLs. They are appended after the content,
	 * so they end up inside the body of the wrapped page.
	 */
	private String addStylesInDescription(String descr, String rootPath) throws IOException {
		String[] cssFiles = {"jobsheet.css", "sdmspstyle.css", "sdStyle.css", "ui-fix.css"};

		String basePath = rootPath + "webapps" + File.separator + "ROOT" + File.separator + "style" + File.separator;

		for (String cssFile : cssFiles) {
			String filePath = basePath + cssFile;
			descr = descr + "<link rel='stylesheet' type='text/css' href='"+filePath+"'>";
		}

		descr = descr + "<link rel='stylesheet' type='text/css' href='"+rootPath+"zohocomponents/css/zohocomponents.min.css'>";
		descr = descr + "<link rel='stylesheet' type='text/css' href='"+rootPath+"ze/css/editor.min.css'>";

		return descr;
	}
}
