package com.calvodex.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startsAndAnswersOnLoopback() throws Exception {
        Tomcat tomcat = Main.start(0);
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpResponse<String> answer = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, answer.statusCode());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
