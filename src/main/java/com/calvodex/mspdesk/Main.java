/*
 * Boots the service desk in one process: it initialises the database API and runs the TFA startup
 * step. On a data-hosting setup it also loads the help desks' tables, all before Tomcat starts, so
 * these steps are done before any request is served. main reads the port setting, starts the
 * server and blocks in await until the server stops.
 */
package com.calvodex.mspdesk;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the service desk: embedded Tomcat on 127.0.0.1 serving src/main/webapp, whose web.xml
 * registers the entry points. The port comes from the http.port setting (mspdesk.properties,
 * overridden by -Dhttp.port).
 */
public class Main {

    public static Tomcat start(int port) throws Exception {
        com.adventnet.db.api.RelationalAPI.getInstance(); // creates the H2 database from schema.sql and seed.sql
        ((com.calvodex.adsf.utils.SDTFAUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null)).handleTFADuringStartup();
        if (com.calvodex.mdh.MDHSettings.getInstance().isMDHSetup()) {
            com.calvodex.mdh.MDHSettings.getInstance().loadReferredMDHTables(); // the tables of the help desks of a data-hosting setup
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        // The webapp's class loader uses this class's loader as its parent, so the webapp sees the
        // same classes and singletons that the startup code above prepared.
        ctx.setParentClassLoader(Main.class.getClassLoader());
        tomcat.start();
        return tomcat;
    }

    public static String setting(String name) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Main.class.getResourceAsStream("/mspdesk.properties")) {
            settings.load(in);
        }
        // A system property overrides the file. When neither has the name the result is null, and
        // parseInt in main then throws.
        return System.getProperty(name, settings.getProperty(name));
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.parseInt(setting("http.port")));
        // getLocalPort reports the port actually bound, which differs from the setting when that
        // is 0 and the system picks a port.
        System.out.println("Service desk listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
        tomcat.getServer().await();
    }
}
