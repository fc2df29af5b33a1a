/*
 * Builds the data maps behind the MSP help-desk dashboard widgets on top of HdDashBoardUtil.
 * getChartData and getMSColumn3DChartData first resolve the widget name. They ask
 * MSPHdDashBoardQueryUtil for a SelectQuery built from the request's "type" period selector and
 * pass it to a matching converter; names they do not handle go to the superclass. Each converter
 * runs its query through SDQueryExecutor with an anonymous transformer that turns rows into
 * label/value lists, single KPI values or period-keyed two-bar series, then adds chart settings
 * such as series names, colours, suffixes and drill-down links. Period series are pre-filled by
 * getMSinitMap and filled from rows matched through getDisplayValue and getDisplayType, so both
 * sides must produce identical label strings. The site and manager criteria overrides add
 * account-based site filters to task queries.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.MSPHdDashBoardQueryUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance is handed out by getInstance. The only fields declared here are the logger
 * and that instance, so per-call data lives in local variables and in the transformer closures
 * created inside each converter.
 */
public class MSPHdDashBoardUtil extends HdDashBoardUtil {

    private static Logger logger = Logger.getLogger(MSPHdDashBoardUtil.class.getName());
    /**
     * Lazily created shared instance, read and written only inside the synchronized getInstance.
     */
    private static MSPHdDashBoardUtil mspDBUtil = null;

    /**
     * Synchronizing on the class makes the null check and the creation one atomic step, so
     * concurrent first callers still receive the same single instance.
     */
    public static synchronized MSPHdDashBoardUtil getInstance() throws Exception {
        if (mspDBUtil == null) {
            mspDBUtil = new MSPHdDashBoardUtil();
        }
        return mspDBUtil;
    }

    @Override
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        SelectQuery queryStr = null;

        String widgetName = getWidgetName(widgetId);
        // The value is passed on unchanged; the year and week converters call type.contains, so a
        // request without this parameter fails inside those converters.
        String type = (String) request.getParameter("type");

        if ("Revenue".equals(widgetName)) {
            //Revenue Column3D
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getRevenueSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue ==>>> {0}", queryStr);

            // Revenue and WorklogCost share getRevenueData, so both queries must return the same
            // column layout: year, 1-based month, amount for year periods, otherwise week of year,
            // amount.
            return getRevenueData(queryStr, type);
        } else if ("WorklogCost".equals(widgetName)) {
            //worklog cost Column3D
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getWorklogCostSQL(type);

            logger.log(Level.FINE, "queryStr for WorklogCost ==>>> {0}", queryStr);

            return getRevenueData(queryStr, type);
        } else if ("TopTech_TimeSpent".equals(widgetName)) {
            //Top technicians by time spent
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTopTechSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue time spent==>>> {0}", queryStr);

            // TopTech_TimeSpent and CSAT_Tech both go through getTopTechData, so each query must
            // return a technician id in column 1 and the value to chart in column 2.
            return getTopTechData(queryStr);
        } else if ("TopServices_TimeSpent".equals(widgetName)) {
            //Top services by time spent
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTopServicesSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue ==>>> {0}", queryStr);

            return getTopServicesData(queryStr);
        } else if ("Revenue_Total".equals(widgetName)) {
            //Revenue_Total 
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTotalContractRevenueSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);

            return getTotalRevenueData(queryStr);
        } else if ("Tech_Assoc".equals(widgetName)) {
            //Technicans Associated
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTechAssocSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);

            return getTechAssocData(queryStr);
        } else if ("Hours_Billed".equals(widgetName)) {
            //Billed Hours
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getBilledHoursSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);

            return getBilledHoursData(queryStr);
        } else if ("Contract_Revenue".equals(widgetName)) {
            //Contract Revenue
            String contract = request.getParameter("contract");
            // The contract id from the request is the only input to this query; the period type is
            // not used for this widget.
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getContractRevenueSQL(contract);

            return getContractRevenueData(queryStr);
        } else if ("CSAT".equals(widgetName)) {

            //CSAT 
            Long type1 = 0L;
            Long slevel = 0L;
            Long responsestatus = 0L;
            Long[] rateforTechn = null;
            Long[] reqID = null;
            Long[] clId = null;

            // Starts from the survey module's response query, built with the literal arguments
            // declared just above, and narrows it in the next two steps.
            SelectQuery sq = SurveyUtil.getInstance().selectResponses(type1, reqID, slevel, responsestatus, clId, clId, rateforTechn, 0, 100);

            // Period filtering for CSAT works on the Survey_Response_Main RESPONSETIME column
            // rather than a ticket column, and account criteria are applied afterwards to the
            // already filtered query.
            sq = MSPHdDashBoardQueryUtil.getInstance().setFilterCriteria(type, "Survey_Response_Main", "RESPONSETIME", sq);
            sq = MSPHdDashBoardQueryUtil.getInstance().setAccountCriCSAT(sq);

            logger.log(Level.FINE, "queryStr for CSAT ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(sq));
            // The survey module turns the narrowed query into a report JSON, and getCSATData then
            // relies on its satisfaction_level and levels structure.
            JSONObject fromMainSurvey = SurveyUtil.getInstance().getReportChart(sq);
            return getCSATData(fromMainSurvey);

        } else if ("CSAT_Tech".equals(widgetName)) {
            //CSAT Techs
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getCSATTechSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue CSAT_Tech ==>>> {0}", queryStr);

            return getTopTechData(queryStr);

        } else if ("Tickets_Total".equals(widgetName)) {
            //Total Tickets
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTotalTicketsSQL(type);

            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);

            return getTotalTicketData(queryStr);
        } else if ("Assets_Managed".equals(widgetName)) {
            //Total Assets Managed
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getAssetsManagedSQL();

            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);

            return getAssetsManagedData(queryStr);
        } else if ("CSAT_Total".equals(widgetName)) {
            //Customer Satisfaction
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getCSATTotalSQL(type);

            return getCSATTotalData(queryStr);
        }

        // Every widget name not matched above, including the ones handled only by the base
        // dashboard, is resolved by the superclass.
        return super.getChartData(request, widgetId);
    }

    @Override
    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {

        String type = (String) request.getParameter("type");
        SelectQuery query = null;
        String widgetName = getWidgetName(widgetId);

        if (widgetName != null) {
            if (widgetName.equals("TimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getTimeSpentSQL(type);
                return getTimeSpentData(query, type);
            } else if (widgetName.equals("TechTimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getTechTimeSpentSQL(type);
                // TechTimeSpent is keyed by technician rather than by period, so its converter
                // needs no type and builds no period skeleton.
                return getTechTimeSpentData(query);
            } else if (widgetName.equals("ReqSerTimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getReqSerTimeSpentSQL(type);
                return getReqSerTimeSpentData(query, type);
            } else if (widgetName.equals("RequestFlow")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getTicketsFlowSQL(type);
                return getTicketsFlowData(query, type);
            } else if ("SLARequests".equals(widgetName)) {
                query = MSPHdDashBoardQueryUtil.getInstance().getSLARequestSql(type);

                logger.log(Level.FINE, "queryStr for SLA ==>>> {0}", RelationalAPI.getInstance().getSelectSQL(query));

                return getSLAReqData(query, type);
            }
        }
        return super.getMSColumn3DChartData(request, widgetId);
    }

    /**
     * Builds the SLA violated versus non-violated column chart. Each row carries a count and a
     * boolean flag: true fills bar 0 and false fills bar 1, so a period normally arrives as two
     * rows that together complete its pair. Every matched period also gets two list-view links
     * bounded by that period's start and end times in epoch milliseconds.
     */
    public Map getSLAReqData(SelectQuery query, String type) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                // Pinning day 1 first stops later month and week changes from rolling over from a
                // day the target month lacks, such as the 31st moving into February.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Map seriesData = new HashMap();
                Map urlMap = new LinkedHashMap();
                try {
                    // Starting from the pre-filled period map means every period in the range is
                    // charted, with "0" bars, even when no row matches it.
                    seriesData = getMSinitMap(type, true);
                    String slaviolated = null, nonviolated = null;
                    Long crtime = 0L, endtime = 0L;
                    while (rs.next()) {
                        // Clearing both values per row means a row writes only the bar its flag
                        // selects and leaves the other bar's earlier value in place.
                        slaviolated = null;
                        nonviolated = null;

                        if (type.contains("year")) {
                            // Year periods read year, 1-based month, count and flag; subtracting
                            // one makes the month 0-based for Calendar.
                            int year = rs.getInt(1);
                            int month = rs.getInt(2) - 1;
                            // For December (month 11), month + 1 is 12, which the lenient Calendar
                            // rolls into January of the following year, so the end time is still
                            // correct.
                            cal.set(year, month + 1, 1, 0, 0, 0); //start of the next month is the end time
                            endtime = cal.getTimeInMillis();
                            cal.set(year, month, 1, 0, 0, 0);//here we are reseting month to original value
                            crtime = cal.getTimeInMillis();
                            if (rs.getAsBoolean(4)) {
                                // Math.floor keeps a double, so String.valueOf yields text such as
                                // "5.0" for a count of 5.
                                slaviolated = String.valueOf(Math.floor(rs.getDouble(3)));
                            } else {
                                nonviolated = String.valueOf(Math.floor(rs.getDouble(3)));
                            }
                        } else {
                            // Every type without "year" in its name, including quarters, months
                            // and weeks, reads week of year, count and flag from columns 1 to 3.
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            // The value 1 equals Calendar.SUNDAY, independent of the configured
                            // week start used by getMSinitMap.
                            cal.set(Calendar.DAY_OF_WEEK, 1); //Setting to first day of the week to query related tickets

                            crtime = cal.getTimeInMillis();

                            cal.add(Calendar.DAY_OF_MONTH, 7); //end of the week is 7 days after the start
                            endtime = cal.getTimeInMillis();

                            // Adding seven days moved cal into the following week, so the row's
                            // own week is set again before the label lookup below.
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            if (rs.getAsBoolean(3)) {
                                slaviolated = String.valueOf(Math.floor(rs.getDouble(2)));
                            } else {
                                nonviolated = String.valueOf(Math.floor(rs.getDouble(2)));
                            }
                        }
                        // The label is rebuilt from cal exactly as getMSinitMap built it; rows
                        // whose label is not among the pre-filled periods are dropped without a
                        // link.
                        if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                            ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                            if (slaviolated != null) {
                                monthData.set(0, slaviolated);
                            }
                            if (nonviolated != null) {
                                monthData.set(1, nonviolated);
                            }
                            String columnValueStr = (getDisplayValue(cal, getDisplayType(type))).toString();
                            ArrayList tempUrlArr = new ArrayList();
                            // Both links cover crtime to endtime; they are listed in the same
                            // order as the bars, the isOD=true link first and the isOD=false link
                            // second.
                            tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&isOD=true&CURRENTTIME=" + crtime + "&ENDTIME=" + endtime);
                            tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&isOD=false&CURRENTTIME=" + crtime + "&ENDTIME=" + endtime);
                            urlMap.put(columnValueStr, tempUrlArr);
                            // urlMap sits inside the series map next to the period labels and is
                            // keyed by period label; putting the same map again on each row just
                            // replaces it with itself.
                            seriesData.put("urlMap", urlMap);//forming the url format to show the records in the list view.
                        }
                    }
                } catch (SQLException e) {
                    // SQL errors propagate to SDQueryExecutor; any other failure is logged at FINE
                    // and whatever has been filled so far is returned.
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        // Series names must stay in bar order, violated at index 0 and non-violated at index 1, to
        // match the flag handling above.
        dataSeriesNames.add(bnd.getString("sdp.dashboard.slaviolated"));
        dataSeriesNames.add(bnd.getString("sdp.dashboard.nonviolated.requests"));
        

        timeSpentData.put("dataSeriesNames", dataSeriesNames);
        timeSpentData.put("dataSeriesColor", getSLAReqSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        // Marks this result as carrying urlMap links inside MSColumn3DDataProperties.
        timeSpentData.put("linkingDataReq", true);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * Turns per-period amounts into label/value pairs for a single-series chart, using
     * getDisplayValue labels so periods are named as elsewhere. No pre-filled map is used, so
     * periods without rows are absent and pairs appear in query order. SQL errors propagate; other
     * failures are logged and the pairs collected so far are returned.
     */
    private Map getRevenueData(SelectQuery query, String type) throws Exception {
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList();

        pieDataProperties = (ArrayList<PieDataProperties>) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<ArrayList>() {
            @Override
            public ArrayList transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                ArrayList<PieDataProperties> pieDataProperties = new ArrayList();
                try {
                    while (rs.next()) {
                        double revenue = 0.00D;

                        // Year periods read year, 1-based month and amount; every other type reads
                        // week of year and amount.
                        if (type.contains("year")) {
                            double year = rs.getDouble(1);
                            double month = rs.getDouble(2) - 1;
                            cal.set(Calendar.YEAR, (int) year);
                            cal.set(Calendar.MONTH, (int) month);
                            revenue = rs.getDouble(3);
                        } else {
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            revenue = rs.getDouble(2);
                        }
                        String displayValue = getDisplayValue(cal, getDisplayType(type));
                        PieDataProperties pdp = new PieDataProperties();
                        pieDataProperties.add(pdp);
                        // Amounts get two decimals in the default locale, so 1234.5 becomes
                        // "1234.50".
                        pdp.value = String.format("%.2f", revenue);
                        pdp.label = displayValue;

                    }

                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting Revenue widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return pieDataProperties;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        // The currency symbol travels as an axis prefix instead of being written into each value.
        chartProperties.put("YAxisPrefix", ServiceDeskUtil.getInstance().getDefaultCurrency());
        return chartProperties;
    }

    /**
     * Maps each row's service id to its catalog name and pairs it with the hours in column 2. An
     * id absent from the catalog map gets the localized "not assigned" label. SQL errors are
     * caught together with everything else here, logged, and the pairs gathered so far are
     * returned.
     */
    private Map getTopServicesData(SelectQuery query) throws Exception {
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList();

        pieDataProperties = (ArrayList<PieDataProperties>) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<ArrayList>() {
            @Override
            public ArrayList transform(DataSet rs) throws SQLException {
                ArrayList<PieDataProperties> pieDataProperties = new ArrayList();
                try {
                    while (rs.next()) {

                        long serviceid = rs.getLong(1);
                        double timespent = rs.getDouble(2);

                        // The primitive id is boxed to Long for the lookup, so the service map
                        // must be keyed by Long values for a name to be found.
                        String serviceName = (String) ServiceCatalogUtil.getInstance().getServiceMap().get(serviceid);

                        if (serviceName == null) {
                            serviceName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                        PieDataProperties pdp = new PieDataProperties();
                        pieDataProperties.add(pdp);
                        pdp.value = String.format("%.2f", timespent);
                        pdp.label = serviceName;
                    }
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting Top service widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return pieDataProperties;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        // Values are hours, so the axis shows an " h" suffix.
        chartProperties.put("YAxisSuffix", " h");

        return chartProperties;
    }

    /**
     * Produces one KPI entry mapping the localized label to the currency symbol and a compact
     * amount; 12340 becomes the symbol followed by "12.34 K". Every row writes the same key, so
     * with several rows the last wins, and with none the Data map is empty.
     */
    private Map getTotalRevenueData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        // Label and currency are resolved before the query runs, so the transformer only has to
        // format the value.
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.kpi.revenue");
        String currencySymbol = ServiceDeskUtil.getInstance().getDefaultCurrency();
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    long revenue = rs.getLong(1);
                    data.put(label, currencySymbol + " " + getValueInK(revenue));
                }
                return data;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        return chartProperties;
    }

    /**
     * Count of associated technicians as a single KPI; with no rows the Data map is empty. The
     * technician setup link is added only for users holding the ViewTechnician or SDAccountAdmin
     * role.
     */
    private Map getTechAssocData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.technicians");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    int count = rs.getInt(1);
                    data.put(label, String.valueOf(count));
                }
                return data;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);

        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {

            chartProperties.put("link", "/SetUpWizard.do?forwardTo=technician");
        }

        return chartProperties;
    }

    /**
     * Reads BillHistory rows through ResourcesUtil into a DataObject instead of SDQueryExecutor,
     * making one bar per bill labelled by its bill date. BILLDATE is used as epoch milliseconds
     * and BILLAMOUNT as a Double; a null in either fails when unboxed. Bars follow the
     * DataObject's row order.
     */
    private Map getContractRevenueData(SelectQuery query) throws Exception {

        // The pattern gives a two-digit day, short month name and two-digit year in the default
        // locale; creating the formatter per call keeps the non-thread-safe SimpleDateFormat
        // local.
        DateFormat formatter = new SimpleDateFormat("dd MMM yy");
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList();
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        Iterator rows = dataObject.getRows("BillHistory");
        Row row = null;
        Calendar cal = Calendar.getInstance();
        while (rows.hasNext()) {
            row = (Row) rows.next();
            long date = (Long) row.get("BILLDATE");
            double revenue = (Double) row.get("BILLAMOUNT");
            cal.setTimeInMillis(date);
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = String.format("%.2f", revenue);
            pdp.label = formatter.format(cal.getTime());
        }

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        chartProperties.put("YAxisPrefix", ServiceDeskUtil.getInstance().getDefaultCurrency());
        return chartProperties;
    }

    /**
     * Single KPI of billed hours with an " h" suffix; 950 gives "950 h" and 1500 gives "1.50 K h".
     */
    private Map getBilledHoursData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.billedtime");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    long revenue = rs.getLong(1);
                    data.put(label, getValueInK(revenue) + " h");
                }
                return data;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        return chartProperties;
    }

    /**
     * Billable versus non-billable hours per period. Each row carries both figures, so one row
     * fills both bars of its period, and a later row for the same label overwrites them. Rows
     * whose label is not in the pre-filled map are ignored.
     */
    private Map getTimeSpentData(SelectQuery query, String type) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Map seriesData = new HashMap();
                try {
                    seriesData = getMSinitMap(type, true);
                    // Both figures default to zero and are overwritten on every row, because each
                    // row supplies both columns.
                    double billabletime = 0.00D, nonbillabletime = 0.00D;
                    while (rs.next()) {

                        // Year periods read year, 1-based month, billable and non-billable; other
                        // types read week of year, billable and non-billable.
                        if (type.contains("year")) {
                            double year = rs.getDouble(1);
                            double month = rs.getDouble(2) - 1;
                            billabletime = rs.getDouble(3);
                            nonbillabletime = rs.getDouble(4);
                            cal.set(Calendar.YEAR, (int) year);
                            cal.set(Calendar.MONTH, (int) month);
                        } else {
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            billabletime = rs.getDouble(2);
                            nonbillabletime = rs.getDouble(3);
                        }
                        if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                            ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                            monthData.set(0, String.format("%.2f", billabletime));
                            monthData.set(1, String.format("%.2f", nonbillabletime));
                        }
                    }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });

        timeSpentData.put("dataSeriesNames", getTimeSpentSeriesName());
        timeSpentData.put("dataSeriesColor", getTimeSpentSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("YAxisSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * Two bars per technician, taken from columns 2 and 3, keyed by technician name rather than
     * period, so no skeleton is used and only technicians returned by the query appear. A null
     * name becomes "not assigned", and a repeated name replaces the earlier entry.
     */
    private Map getTechTimeSpentData(SelectQuery query) throws Exception {
        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();

        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map seriesData = new HashMap();
                try {
                    while (rs.next()) {
                        long technicianid = rs.getLong(1);
                        String technicianName = ServiceDeskUtil.getInstance().getUserName(technicianid);
                        if (technicianName == null) {
                            technicianName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                        double reqTimespent = rs.getDouble(2);
                        double serTimespent = rs.getDouble(3);
                        ArrayList timeData = new ArrayList();
                        // Both bars start as "0" and are then replaced with the two-decimal values
                        // read from the row.
                        timeData.add("0");
                        timeData.add("0");
                        seriesData.put(technicianName, timeData);

                        timeData.set(0, String.format("%.2f", reqTimespent));
                        timeData.set(1, String.format("%.2f", serTimespent));

                    }

                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting tech time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });
        timeSpentData.put("dataSeriesNames", getTimeSpentSeriesName());
        timeSpentData.put("dataSeriesColor", getTimeSpentSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("YAxisSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;

    }

    /**
     * Rows carry hours and a boolean flag: true fills bar 0 and false fills bar 1, matching the
     * order of getSerReqSeriesName. Clearing both values per row stops a row from overwriting the
     * bar it does not own.
     */
    private Map getReqSerTimeSpentData(SelectQuery query, String type) throws Exception { //Service Request vs Incident

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();

        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Map seriesData = new HashMap();
                try {
                    seriesData = getMSinitMap(type, true);
                    // Boxed Double so that null can mean this row holds no value for that bar.
                    Double servicereqtime = null, incidentreqtime = null;
                    while (rs.next()) {
                        servicereqtime = null;
                        incidentreqtime = null;

                        // Year periods read year, 1-based month, hours and flag; other types read
                        // week of year, hours and flag.
                        if (type.contains("year")) {
                            double year = rs.getDouble(1);
                            double month = rs.getDouble(2) - 1;
                            cal.set(Calendar.YEAR, (int) year);
                            cal.set(Calendar.MONTH, (int) month);
                            if (rs.getAsBoolean(4)) {
                                servicereqtime = rs.getDouble(3);
                            } else {
                                incidentreqtime = rs.getDouble(3);
                            }

                        } else {
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);

                            if (rs.getAsBoolean(3)) {
                                servicereqtime = rs.getDouble(2);
                            } else {
                                incidentreqtime = rs.getDouble(2);
                            }
                        }
                        if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                            ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                            if (servicereqtime != null) {
                                monthData.set(0, String.format("%.2f", servicereqtime));
                            }
                            if (incidentreqtime != null) {
                                monthData.set(1, String.format("%.2f", incidentreqtime));
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });

        timeSpentData.put("dataSeriesNames", getSerReqSeriesName());
        timeSpentData.put("dataSeriesColor", getSerReqSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("YAxisSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * Completed-ticket count KPI, compacted through getValueInK, together with a list-view link
     * covering the current year so far.
     */
    public Map getTotalTicketData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.completedrequests");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    long count = rs.getLong(1);
                    // With a count of 2500 the KPI text becomes "2.50 K"; a count of 800 stays
                    // "800".
                    data.put(label, getValueInK(count));
                }
                return data;
            }
        });

        String from = "";
        String to = "";

        Calendar cal = Calendar.getInstance();
        to = String.valueOf(cal.getTimeInMillis()); //current time in epoch milliseconds

        cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0); //to set first monhth of the year. Month starts from 0
        from = String.valueOf(cal.getTimeInMillis());

        // The link range runs from midnight on January 1 of the current year to the moment of this
        // call, both in epoch milliseconds.
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        chartProperties.put("link", "/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&CURRENTTIME=" + from + "&ENDTIME=" + to);
        return chartProperties;

    }

    /**
     * Managed asset count KPI, compacted through getValueInK; the inventory link is added only for
     * users holding the ViewInventoryWS role.
     */
    public Map getAssetsManagedData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.managedassets");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    long count = rs.getLong(1);
                    data.put(label, getValueInK(count));
                }
                return data;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);

        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
            chartProperties.put("link", "/InventoryHome.do");
        }
        return chartProperties;
    }

    /**
     * Satisfaction KPI: column 1 is shown as a whole-number percentage, so 87 becomes "87%". The
     * survey report link is added only for users holding the SDAdmin role.
     */
    public Map getCSATTotalData(SelectQuery query) throws Exception {
        Map data = new LinkedHashMap();
        String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.customersatisfaction");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data = new HashMap();
                while (rs.next()) {
                    long count = rs.getLong(1);
                    try {
                        data.put(label, String.valueOf(count) + "%");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return data;
            }
        });
        Map chartProperties = new LinkedHashMap();
         chartProperties.put("Data", data);

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            chartProperties.put("link", "/SetUpWizard.do?forwardTo=surveyreports");
        }
        return chartProperties;
       
    }

    /**
     * Shortens by digit count rather than by magnitude: any value whose decimal text is longer
     * than three characters is divided by 1000 and shown with two decimals, so 1000 becomes "1.00
     * K" and 999 stays "999".
     */
    public String getValueInK(long value) {
        if (String.valueOf(value).length() > 3) {
            return String.format("%.2f", (double) value / 1000) + " K";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Pairs technician names with column 2 formatted to two decimals. A null name becomes "not
     * assigned"; a lookup exception is logged and leaves the label null, but the row is still
     * kept. SQL errors from the row reads propagate because there is no surrounding catch.
     */
    public Map getTopTechData(SelectQuery query) throws Exception {
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList();

        pieDataProperties = (ArrayList<PieDataProperties>) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<ArrayList>() {
            @Override
            public ArrayList transform(DataSet rs) throws SQLException {
                ArrayList<PieDataProperties> pieDataProperties = new ArrayList();

                while (rs.next()) {
                    PieDataProperties pdp = new PieDataProperties();
                    pieDataProperties.add(pdp);
                    long technicianid = rs.getLong(1);
                    String technicianName = null;
                    try {
                        technicianName = ServiceDeskUtil.getInstance().getUserName(technicianid);
                        if (technicianName == null) {
                            technicianName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                    } catch (Exception ex) {
                        logger.log(Level.FINE, "Error in getting widget data {0}", ex.getMessage());
                        ex.printStackTrace();
                    }
                    double value = rs.getDouble(2);
                    pdp.value = String.format("%.2f", value);
                    pdp.label = technicianName;
                }
                return pieDataProperties;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;

    }

    /**
     * Expects satisfaction_level.levels to be an array of objects, each holding an Integer value
     * and a String label, and turns each into one slice. The label is cut before its last space,
     * so "A B" gives "A"; a label without a space makes lastIndexOf return -1 and substring throw.
     */
    public Map getCSATData(JSONObject surveyReport) throws Exception {
        
        Map chartProperties = new LinkedHashMap();
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        String aggregate = surveyReport.getJSONObject("satisfaction_level").optString("aggregate");
        JSONArray levels = surveyReport.getJSONObject("satisfaction_level").getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = (JSONObject) levels.get(i);
            // The Integer cast means a value stored as another numeric type throws
            // ClassCastException.
            Integer value = (Integer) level.get("value");
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = value.toString();
            String label = (String) level.get("label");
            pdp.label = label.substring(0, label.lastIndexOf(' '));

        }
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }
    /**
     * Defaults to the previous calendar year with two bars per month.
     */
    protected Map getMSinitMap() throws Exception {
        return getMSinitMap("last_year", true);
    }

    /**
     * Builds the ordered period-label skeleton for a multi-series chart, each label mapped to a
     * pair of "0" bars when doubleBar is true or to a single "0" otherwise. The LinkedHashMap
     * keeps chronological order, and converters fill only labels present here. An unrecognized
     * type returns an empty map, since maxXPoints stays 0 and toTime stays 0.
     */
    protected Map getMSinitMap(String type, Boolean doubleBar) throws Exception {

        Map data = new LinkedHashMap();
        int maxXPoints = 0;
        int XInterval = 0;
        int displayType = 0;
        long toTime = 0;
        String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
        // The configured week start is parsed from a string, so non-numeric text throws
        // NumberFormatException; the value plus one is the Calendar day constant used below.
        int weekStart = new Integer(weekStartDay);

        Calendar cal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance(); //to keep the current time  
        // Captured before any field changes, so the quarter arithmetic uses the real current
        // month.
        int tmpMonth = cal.get(Calendar.MONTH);

        // Day 1 prevents month rollover when MONTH is set or shifted in the cases below.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        switch (type) {
            case "this_year":
                // this_year starts at January of the current year and produces 12 monthly points.
                cal.set(cal.MONTH, 0);
                maxXPoints = 12;
                XInterval = Calendar.MONTH;
                displayType = Calendar.MONTH;
                break;
            case "last_year":
                // last_year steps back one year before pinning January, again giving 12 monthly
                // points.
                cal.add(cal.YEAR, -1);
                cal.set(cal.MONTH, 0);
                maxXPoints = 12;
                XInterval = Calendar.MONTH;
                displayType = Calendar.MONTH;
                break;
            case "this_month":
                cal.set(cal.MONTH, cal.get(cal.MONTH));
                // maxXPoints is the number of weeks the month touches, typically 5 or 6; points
                // advance by week of year but are labelled by week of month.
                maxXPoints = cal.getActualMaximum(cal.WEEK_OF_MONTH);
                XInterval = Calendar.WEEK_OF_YEAR;
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "last_month":
                // Going back one month from day 1 never overshoots; in January it wraps to
                // December of the previous year.
                cal.add(cal.MONTH, -1);
                cal.set(cal.MONTH, cal.get(cal.MONTH));
                maxXPoints = cal.getActualMaximum(cal.WEEK_OF_MONTH); //to find no of weeks in last month
                XInterval = Calendar.WEEK_OF_YEAR;
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "this_quarter":  //Quarters always starts from januvary, april, july, october. That means if the given month is 5 then it lies in second quarter which starts from april
                cal.set(cal.get(cal.YEAR), 0, 1, 0, 0, 0); //first month of the year
                // With tmpMonth 4, 4 / 3 = 1 and 1 * 3 = 3 months after January, so the quarter
                // starts in April and toTime is the first of July.
                cal.add(Calendar.MONTH, (tmpMonth / 3) * 3);
                toCal.setTime(cal.getTime());
                toCal.add(Calendar.MONTH, 3);
                toTime = toCal.getTimeInMillis();
                // Quarter points are weekly and labelled by week of year; the loop below stops at
                // toTime instead of using maxXPoints.
                displayType = Calendar.WEEK_OF_YEAR;
                XInterval = Calendar.WEEK_OF_YEAR;
                break;
            case "last_quarter":
                cal.set(cal.get(cal.YEAR), 0, 1, 0, 0, 0); //first month of the year
                // In the first quarter (tmpMonth 0 to 2) this adds -3 months, which the lenient
                // Calendar resolves to October of the previous year.
                cal.add(Calendar.MONTH, ((tmpMonth / 3) - 1) * 3);
                toCal.setTime(cal.getTime());
                toCal.add(Calendar.MONTH, 3);
                toTime = toCal.getTimeInMillis();
                displayType = Calendar.WEEK_OF_YEAR;
                XInterval = Calendar.WEEK_OF_YEAR;
                break;
            case "this_week":
            {
                // Labels for this case are short day names, seven of them in a row starting from
                // the configured week-start day.
                cal.setFirstDayOfWeek(weekStart + 1);
                cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
                cal.set(cal.HOUR_OF_DAY, 0);
                cal.set(cal.MINUTE, 0);
                cal.set(cal.SECOND, 0);
                cal.set(cal.MILLISECOND, 0);
                maxXPoints = 7;
                XInterval = Calendar.DAY_OF_WEEK;
                displayType = Calendar.DAY_OF_WEEK;
                break;
            }
            case "last_week":
            {
                cal.setFirstDayOfWeek(weekStart + 1);
                cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
                cal.set(cal.HOUR_OF_DAY, 0);
                cal.set(cal.MINUTE, 0);
                cal.set(cal.SECOND, 0);
                cal.set(cal.MILLISECOND, 0);
                // Steps back one week; since the labels are day names starting from the same day,
                // they match the this_week labels.
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                maxXPoints = 7;
                XInterval = Calendar.DAY_OF_WEEK;
                displayType = Calendar.DAY_OF_WEEK;
                break;
            }
            default:
                break;
        }
        /**
         * quarters are filled up to the quarter's end time; other types use a
         * fixed number of points
         */
        if (type.contains("quarter")) {
            // One point per week from the quarter start until its end, giving 13 or 14 points for
            // a 90 to 92 day quarter.
            while (cal.getTimeInMillis() < toTime) {
                if (doubleBar) {
                    ArrayList barData = new ArrayList();
                    barData.add("0");
                    barData.add("0");
                    data.put(getDisplayValue(cal, displayType), barData);
                } else {
                    data.put(getDisplayValue(cal, displayType), "0");
                }
                cal.add(XInterval, 1);
            }
        } else {
            // Fixed-count types add maxXPoints labels, advancing cal by XInterval after each one.
            for (int i = 0; i < maxXPoints; i++) {
                if (doubleBar) {
                    ArrayList barData = new ArrayList();
                    barData.add("0");
                    barData.add("0");
                    data.put(getDisplayValue(cal, displayType), barData);
                } else {
                    data.put(getDisplayValue(cal, displayType), "0");
                }
                cal.add(XInterval, 1);
            }
        }
        return data;

    }

    private String getDisplayMonth(Calendar cal) {
        // Short month name in the JVM default locale; the skeleton and the row matching both
        // obtain month labels here, so they agree.
        return cal.getDisplayName(cal.MONTH, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * Single source of period labels for both the skeletons and the row matching. An unknown
     * displayType returns the empty string.
     */
    protected String getDisplayValue(Calendar cal, int displayType) throws Exception {
        String displayValue = "";

        switch (displayType) {
            case Calendar.MONTH:
                displayValue = getDisplayMonth(cal);
                break;
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                ResourcesUtil res = ResourcesUtil.getInstance();
                // cal.get(displayType) reads the week of year or the week of month depending on
                // the case taken, and the number is inserted into the localized week message.
                displayValue = res.getString(res.getResourceBundle(), "sdp.msp.dashboard.common.week", new Object[]{cal.get(displayType)});
                break;
            case Calendar.DAY_OF_WEEK:
                // Short day name in the JVM default locale, used for the this_week and last_week
                // labels.
                displayValue = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()); //to find shortname of the day eg:mon
                break;
            default:
                break;
        }
        return displayValue;
    }

    /**
     * Maps the period selector to the Calendar field used for labels, mirroring the displayType
     * choices in getMSinitMap. Any other string gives 0, which getDisplayValue turns into an empty
     * label, and a null type throws NullPointerException from the string switch.
     */
    protected int getDisplayType(String type) {
        int displayType = 0;
        switch (type) {
            case "this_week":
                displayType = Calendar.DAY_OF_WEEK;
                break;
            case "last_week":
                displayType = Calendar.DAY_OF_WEEK;
                break;
            case "this_year":
                displayType = Calendar.MONTH;
                break;
            case "last_year":
                displayType = Calendar.MONTH;
                break;
            case "this_month":
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "last_month":
                displayType = Calendar.WEEK_OF_MONTH;
                break;
            case "this_quarter":
                displayType = Calendar.WEEK_OF_YEAR;
                break;
            case "last_quarter":
                displayType = Calendar.WEEK_OF_YEAR;
                break;
        }
        return displayType;
    }
    
    /**
     * Names in bar order, pending first and completed second, matching the open and close indices
     * in getTicketsFlowData.
     */
    private ArrayList getTicketFlowSeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
        return dataSeriesNames;
    }

    /**
     * Hex colour strings in the same bar order as getTicketFlowSeriesName.
     */
    private ArrayList getTicketFlowSeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("FF585B");
        dataSeriesColor.add("51D614");
        return dataSeriesColor;
    }

    /**
     * Two hex colours for the SLA chart, index 0 for the violated bar and index 1 for the
     * non-violated bar.
     */
    private ArrayList getSLAReqSeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("FF585B");
        dataSeriesColor.add("51D614");
        return dataSeriesColor;
    }

    /**
     * Pending versus completed ticket counts per period, using the same row handling as
     * getSLAReqData: a true flag fills bar 0 and false fills bar 1. Each matched period gets a
     * pending and a completed list link bounded by its start and end times.
     */
    private Map getTicketsFlowData(SelectQuery query, String type) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                Map seriesData = new HashMap();
                Map urlMap = new LinkedHashMap();
                try {
                    seriesData = getMSinitMap(type, true);
                    String open = null, close = null;
                    Long crtime = 0L, endtime = 0L;
                    while (rs.next()) {
                        open = null;
                        close = null;

                        if (type.contains("year")) {
                            int year = rs.getInt(1);
                            int month = rs.getInt(2) - 1;
                            // As in the SLA chart, December's month + 1 rolls over to January of
                            // the next year through the lenient Calendar.
                            cal.set(year, month + 1, 1, 0, 0, 0); //start of the next month is the end time
                            endtime = cal.getTimeInMillis();
                            cal.set(year, month, 1, 0, 0, 0);//here we are reseting month to original value
                            crtime = cal.getTimeInMillis();
                            if (rs.getAsBoolean(4)) {
                                // Counts are read as ints, so the bar text carries no decimal
                                // part, unlike the SLA chart's floored doubles.
                                open = String.valueOf(rs.getInt(3));
                            } else {
                                close = String.valueOf(rs.getInt(3));
                            }
                        } else {
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.DAY_OF_WEEK, 1); //Setting to first day of the week to query related tickets

                            crtime = cal.getTimeInMillis();

                            cal.add(Calendar.DAY_OF_MONTH, 7); //end of the week is 7 days after the start
                            endtime = cal.getTimeInMillis();

                            // Restores the row's week after the seven-day step so that the label
                            // lookup matches this row.
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            if (rs.getAsBoolean(3)) {
                                open = String.valueOf(rs.getInt(2));
                            } else {
                                close = String.valueOf(rs.getInt(2));
                            }
                        }
                        if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                            ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                            if (open != null) {
                                monthData.set(0, open);
                            }
                            if (close != null) {
                                monthData.set(1, close);
                            }
                            String columnValueStr = (getDisplayValue(cal, getDisplayType(type))).toString();
                            ArrayList tempUrlArr = new ArrayList();
                            tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Pending&globalViewName=Requests&fromModule=Dashboard&isBD=ture&CURRENTTIME=" + crtime + "&ENDTIME=" + endtime);
                            tempUrlArr.add("/WOListView.do?requestViewChanged=true&viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&isBD=true&CURRENTTIME=" + crtime + "&ENDTIME=" + endtime);
                            urlMap.put(columnValueStr, tempUrlArr);
                            // The first link opens the pending view and the second the completed
                            // view, in the same order as the bars.
                            seriesData.put("urlMap", urlMap);//forming the url format to show the records in the list view.
                        }
                    }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    // Non-SQL failures are logged at INFO here and the partially filled map is
                    // returned.
                    logger.log(Level.INFO, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });
        timeSpentData.put("dataSeriesNames", getTicketFlowSeriesName());
        timeSpentData.put("dataSeriesColor", getTicketFlowSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("linkingDataReq", true);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * Bar order is service requests at index 0 and incidents at index 1, matching the flag
     * handling in getReqSerTimeSpentData.
     */
    private ArrayList getSerReqSeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.servicerequests"));
        dataSeriesNames.add(bnd.getString("sdp.requests.view.incidentrequest"));
        return dataSeriesNames;
    }

    /**
     * Billable at index 0 and non-billable at index 1, matching the column order read in
     * getTimeSpentData.
     */
    private ArrayList getTimeSpentSeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.msp.billable"));
        dataSeriesNames.add(bnd.getString("sdp.msp.nonbillable"));
        return dataSeriesNames;
    }

    /**
     * Hex colour strings for the billable and non-billable bars, in series-name order.
     */
    private ArrayList getTimeSpentSeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("378AFF");
        dataSeriesColor.add("FFA32F");
        return dataSeriesColor;
    }

    /**
     * Hex colour strings for the service-request and incident bars, in series-name order.
     */
    private ArrayList getSerReqSeriesColour() throws Exception {
         ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("616A72");
        dataSeriesColor.add("B764D2");
        return dataSeriesColor;
    }

    @Override
    protected Criteria getSiteCriteria(Long siteId) {
        Criteria siteCriteria = super.getSiteCriteria(siteId);
        try {
            Long accountId = MSPThreadLocal.getAccountId();
            // When siteCriteria is null, the != 0 comparison unboxes accountId, so a null id
            // throws and the catch below returns the unchanged result.
            if (siteCriteria == null && accountId != 0) {
                Map accountSiteMap = AccountUtil.getInstance().getSitesForAccount(accountId, ServiceDeskUtil.getInstance().getUserId());
                // Only the map's keys, used as site ids, go into the IN criteria; the values are
                // ignored.
                Long[] sites = (Long[]) accountSiteMap.keySet().toArray(new Long[accountSiteMap.size()]);
                siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), sites, QueryConstants.IN);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting tasks of all sites based on accounts");
            e.printStackTrace();
        }
        return siteCriteria;
    }
    
    @Override
    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception {
        Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
        Criteria managerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, QueryConstants.EQUAL);
        // The null check guards the unboxing done by the == 3 comparison.
        if (managerRole != null && managerRole == 3) {
            Long accId = AccountUtil.getInstance().getRequesterAccount(userID);
            Set userAccSites = AccountUtil.getInstance().getSitesForAccount(accId).keySet();
            managerCrit = managerCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), userAccSites.toArray(), QueryConstants.IN));
            return managerCrit;
        }
        return super.getManagerRoleCriteriaForTask(userID);
    }
}
