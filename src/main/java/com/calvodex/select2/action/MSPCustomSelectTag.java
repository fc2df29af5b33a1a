/*
 * Serves a JSONP list of sites for a select control, scoped to one account or to all accounts the
 * current user can see. execute reads the search text, page and account id from the request.
 * getSitesForAccountsSearch builds an id-to-name map from account-site mappings and the full site
 * list. constructJSONData may prepend an "all sites" option and wraps the entries in a validated
 * callback name. For the all-accounts view without search text, the sorted site list is cached per
 * user and served in pages of 100.
 */
package com.calvodex.select2.action;

import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPCustomSelectTag extends CustomSelectTag {

    private static Logger logger = Logger.getLogger(MSPCustomSelectTag.class.getName());

    /**
     * Accepts only dotted JavaScript identifiers such as "cb" or "app.sites_1". Anything else,
     * including the string "null" from a missing parameter, is rejected before being echoed into
     * the response.
     */
    private static final Pattern CALLBACK_NAME_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * This method will simply loop all the Sites for a given account
     */
    public ActionForward execute(ActionMapping mapping, ActionForm f, HttpServletRequest req, HttpServletResponse res) throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            Map userSites = null;
            String searchText = req.getParameter("searchText");
            // A missing or non-numeric page throws here. That is caught below and answered with a
            // 500.
            int page = Integer.parseInt(req.getParameter("page"));

            // Blank search text is treated as no search, which lets the cached global list be
            // used.
            if (searchText != null && searchText.trim().equals("")) {
                searchText = null;
            }

            Long accountId = 0L;
            boolean appendAccount = false;
            try {
                // A missing or unparsable account id falls back to 0, which means all of the
                // user's accounts.
                accountId = new Long((String) req.getParameter("persistentAccountId"));
            } catch (Exception xp) {
                accountId = 0L;
            }
            if (accountId == 0 || accountId == 0) {
                // In the all-accounts view each site name is prefixed with its account name so
                // equal site names can be told apart.
                appendAccount = true;
            }
            userSites = this.getSitesForAccountsSearch(new Long[]{accountId}, ServiceDeskUtil.getInstance().getUserId(), appendAccount, searchText, page);

            out.print(constructJSONData(req, userSites));
        } catch (Exception ee) {
            // Every failure, including an invalid callback name, becomes a 500 carrying the
            // exception message.
            res.sendError(500, ee.getMessage());
            ee.printStackTrace();
        }
        out.close();
        return null;
    }

    private String constructJSONData(HttpServletRequest req, Map userSites) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        List allsites = new ArrayList(userSites.size());
        JSONObject json = null;
        String id = "id";
        String text = "text";
        String singleQuote = "'";
        String htmlCodeForQuot = "&quot;";
        Map site = null;
        String searchText = req.getParameter("searchText");
        int page = Integer.parseInt(req.getParameter("page"));
        if (searchText == null || searchText.trim().equals("")) {
            Long accountId = 0L;
            try {
                accountId = new Long((String) req.getParameter("persistentAccountId"));
            } catch (Exception xp) {
                accountId = 0L;
            }
            // The "all sites" option (id -1) is added only without search text. For the
            // all-accounts view it appears only on page 1 or lower. For a single account it
            // appears on every request.
            boolean putAllSite = accountId != 0 || page <= 1;
            // It is suppressed only when noallsiteoption is exactly "no".
            boolean includeAllSite = !"no".equals(req.getParameter("noallsiteoption")) ? true : false;
            if (putAllSite && includeAllSite) {
                json = new JSONObject();
                json.put(id, "-1");
                json.put(text, bnd.getString("sdp.reports.globalview.allsites"));
                allsites.add(json);
            }
        }
        Long siteId = null;
        Iterator it = userSites.keySet().iterator();
        while (it.hasNext()) {
            siteId = (Long) it.next();
            json = new JSONObject();
            json.put(id, siteId);
            json.put(text, (userSites.get(siteId).toString()));
            allsites.add(json);
        }
        String callback = String.valueOf(req.getParameter("callback"));
        if (!CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
            throw new IllegalArgumentException("Invalid callback name");
        }
        // Builds callback([obj1, obj2]) by stripping the list's brackets and rebracketing.
        // Example: callback "cb" with one site gives cb([{"id":5,"text":"North"}]).
        return callback + "([" + allsites.toString().substring(1, allsites.toString().length() - 1).replaceAll("=", ":") + "])";
    }

    public Map getSitesForAccountsSearch(Long[] accountId, Long userId, boolean appendAccountName, String searchText, int page) throws Exception {
        int referConfigId = 0;

        // An empty account array returns an empty map without touching cache or database.
        if (accountId.length == 0) {
            return new HashMap();
        }

        List siteList = null;
        Map map2return = new LinkedHashMap(); // retains the insertion order

        // Only the all-accounts view without search text reads the cache. It is keyed by the
        // thread's current user id, not the userId argument.
        if (accountId[0] == 0 && searchText == null) {
            siteList = (ArrayList) MSPCacheUtil.getFromCache("SortedSitesMap_0_" + ServiceDeskUtil.getInstance().getUserId());
        }
        HashMap sitesMap = new HashMap();

        // Build the site list when no cached copy is available
        if (siteList == null) {
            // Maps each account id to its list of site ids for the user. Site names come
            // separately from getAllSites.
            HashMap accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(accountId, userId, referConfigId);
            Map allSitesMap = this.getAllSites();
            Map allAccountsMap = null;
            if (appendAccountName) {
                allAccountsMap = AccountUtil.getInstance().getAllAccounts(Boolean.FALSE);
            }


            ArrayList sitesList = null;
            Iterator sitesIter = null;
            Long siteId = null;
            String siteName = null;
            String accountName = null;
            ArrayList accountsList = null;

            if (accountId[0] == 0) {
                accountsList = AccountUtil.getInstance().getUserAccounts(userId);
            } else {
                accountsList = new ArrayList(Arrays.asList(accountId));
            }
            for (int i = 0; i < accountsList.size(); i++) {
                if (appendAccountName) {
                    accountName = (String) allAccountsMap.get(accountsList.get(i));
                }

                sitesList = (ArrayList) accountSiteMap.get(accountsList.get(i));
                if (sitesList != null) {
                    sitesIter = sitesList.iterator();
                    while (sitesIter.hasNext()) {
                        siteId = (Long) sitesIter.next();
                        siteName = (String) allSitesMap.get(siteId);
                        if (appendAccountName) {
                            siteName = accountName + ", " + siteName;
                        }
                        // The match is a case-insensitive substring test on the full shown name,
                        // so in the all-accounts view a search can also match the account name
                        // prefix.
                        if (searchText == null || siteName.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
                            sitesMap.put(siteId, siteName);
                        }
                    }
                }
            }

            // Sort and store in cache as list of object
            siteList = sortByValueAsList(sitesMap, true);

            // cache the sorted list for the global view
            if (accountId[0] == 0 && searchText == null) {
                // The cache entry is tied to these tables so it is dropped when account, site or
                // user-site data changes.
                ArrayList tableNames = new ArrayList();
                tableNames.add("AccountSiteMapping");
                tableNames.add("AccountDefinition");
                tableNames.add("SDOrganization");
                tableNames.add("UserSiteMapping");

                MSPCacheUtil.addToCache("SortedSitesMap_0_" + ServiceDeskUtil.getInstance().getUserId(), siteList, tableNames);
            }
        }


        if (accountId[0] == 0) {
            // Pages are 1-based and 100 long. Example: page 2 asks for indexes 100 to 199, and
            // with 150 sites the end is clamped to 149.
            map2return = getSubMap(siteList, (page - 1) * 100, (page * 100) - 1);
        } else {
            // A single account returns every matching site sorted by name, without paging.
            map2return = AccountUtil.getInstance().sortByValue(sitesMap, true);
        }
        return map2return;
    }

    /**
     * Inverts the map to name to id in a TreeMap, then reads the sorted pairs back into Site
     * objects. Keys and values iterate in matching order because both views come from the same
     * map.
     */
    private List sortByValueAsList(Map keyValueMap, boolean ignoreCase) {
        TreeMap sortedMap = null;
        if (ignoreCase) {
            sortedMap = new TreeMap(new AlphabeticSortImpl());
        } else {
            sortedMap = new TreeMap();
        }

        Iterator keyIter = keyValueMap.keySet().iterator();
        Iterator valuesIter = keyValueMap.values().iterator();

        Long key = null;
        String value = null;
        while (keyIter.hasNext() && valuesIter.hasNext()) {
            key = (Long) keyIter.next();
            value = (String) valuesIter.next();
            sortedMap.put(value, key);
        }
        ArrayList siteList = new ArrayList();
        keyIter = sortedMap.keySet().iterator();
        valuesIter = sortedMap.values().iterator();

        String strKey = null;
        Long lValue = null;
        while (keyIter.hasNext() && valuesIter.hasNext()) {
            strKey = (String) keyIter.next();
            lValue = (Long) valuesIter.next();
            Site site = new Site(strKey, lValue);
            siteList.add(site);
        }
        return siteList;
    }

    /**
     * Copies siteList entries from index from to index to, both inclusive, into an
     * insertion-ordered map. The end is clamped to the last index. A from of -1 together with a to
     * of -1 selects the whole list.
     */
    private Map getSubMap(List siteList, int from, int to) {
        LinkedHashMap lm = new LinkedHashMap();
        int count = 0;
        Site site = null;
        if (from == -1 && to == -1) {
            from = 0;
            to = siteList.size();
        }
        if (to >= siteList.size()) {
            to = siteList.size() - 1;
        }
        for (; from <= to; from++) {
            site = (Site) siteList.get(from);
            lm.put(site.getSiteId(), site.getSiteName());
            count++;
        }
        return lm;
    }

    /**
     * Holds one sorted name and id pair so the paged slice can be taken by index.
     */
    private class Site {

        String siteName = null;
        long siteId = 0;

        public Site(String siteName, long siteId) {
            this.siteName = siteName;
            this.siteId = siteId;
        }

        public long getSiteId() {
            return this.siteId;
        }

        public String getSiteName() {
            return this.siteName;
        }
    }

    /**
     * Clears MSPThreadLocal so getAllSite runs without the caller's MSP context. The finally block
     * restores the saved value even when the lookup throws.
     */
    private Map getAllSites() throws Exception {
        HashMap resources = MSPThreadLocal.get();
        try {
            MSPThreadLocal.set(null);
            Map sitesMap = ServiceDeskUtil.getInstance().getAllSite();
            return sitesMap;
        } finally {
            MSPThreadLocal.set(resources);
        }
    }
}
