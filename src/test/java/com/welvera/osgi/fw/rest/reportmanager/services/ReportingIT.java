/*
 * Starts the host with bash host/start.sh on a free port, with a temporary directory as the USB
 * stick and all output in a temporary log, then checks the reporting endpoints against files on
 * disk. It polls until the host answers, reads both status flags, and makes a report whose saved
 * copy it reads from /root/data/installations. It then downloads that report and compares the
 * bytes, makes a French report for the device and expects it in the stick directory, and finally
 * waits for the progress event line in the log.
 */
package com.welvera.osgi.fw.rest.reportmanager.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Starts the host as README does (host/start.sh) and drives every job over HTTP. */
public class ReportingIT {

    /**
     * Stays null until start() returns, so stopHost only kills a process that was really started.
     */
    private Process host;
    private String base;

    @After
    public void stopHost() {
        if (host != null) {
            host.destroyForcibly();
        }
    }

    /**
     * Without a body nothing is sent until the caller asks for the status, body or a header, so
     * the connection is returned unread.
     */
    private HttpURLConnection call(final String method, final String path, final String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static byte[] body(final HttpURLConnection connection) throws IOException {
        // Checks for 200 first, so an error status fails with its code and not with the
        // IOException that getInputStream throws for error replies.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return ByteStreams.toByteArray(in);
        }
    }

    private static String text(final HttpURLConnection connection) throws IOException {
        // Removes every double quote, so a JSON string reply such as "true" in quotes compares
        // equal to true.
        return new String(body(connection), StandardCharsets.UTF_8).replace("\"", "");
    }

    @Test
    public void everyJobOverHttp() throws Exception {
        final int port;
        // Port 0 lets the OS pick a free port; the socket is closed again so the host can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path usb = Files.createTempDirectory("usb");
        final File log = File.createTempFile("host", ".log");
        // Error output goes into the same log, and com.welvera logs at debug, because the last
        // check searches this log.
        host = new ProcessBuilder("bash", "host/start.sh", "-Dorg.osgi.service.http.port=" + port, "-Dusb.dir=" + usb,
                "-Dorg.slf4j.simpleLogger.log.com.welvera=debug").redirectErrorStream(true).redirectOutput(log).start();
        base = "http://localhost:" + port + "/services/v1/easy/reporting";
        // Tries up to 120 times, 500 ms apart, which is about 60 s. A refused connection just
        // means another try, and running out of tries is reported by the assertion after the loop.
        for (int i = 0; i < 120; i++) {
            try {
                if (call("GET", "/isusbavailable", null).getResponseCode() == 200) {
                    break;
                }
            } catch (IOException notYet) {
                // host still starting
            }
            Thread.sleep(500);
        }
        // Reports true because usb.dir names the existing temporary directory.
        assertEquals("true", text(call("GET", "/isusbavailable", null)));
        assertEquals("false", text(call("GET", "/isgenerationinprogress", null)));

        // The reply is the saved file's name, which is then read from the host's fixed
        // installations directory.
        final String name = text(call("POST", "/generatereport?language=en", "{\"site\":\"Lyon\",\"operator\":\"Ana\"}"));
        final byte[] saved = Files.readAllBytes(Paths.get("/root/data/installations", name));
        assertTrue(new String(saved, StandardCharsets.UTF_8).contains("site: Lyon"));

        // The displayname query sets the download name in Content-Disposition, while the body must
        // match the saved file byte for byte.
        final HttpURLConnection download = call("GET", "/getreporthttp/" + name + "?displayname=r.txt", null);
        assertArrayEquals(saved, body(download));
        assertEquals("attachment; filename=\"r.txt\"", download.getHeaderField("Content-Disposition"));

        // With isdevice true the report goes to the stick under the display name made from the
        // language, report_fr.txt.
        text(call("POST", "/generatereport?language=fr", "{\"isdevice\":\"true\",\"site\":\"Nice\"}"));
        assertTrue(Files.exists(usb.resolve("report_fr.txt")));

        final String sent = "send event com/welvera/txa100/reportgenerator/event/progress";
        // Rereads the whole log up to 20 times, 250 ms apart, because the event line can be
        // written after the HTTP reply.
        for (int i = 0; i < 20 && !new String(Files.readAllBytes(log.toPath())).contains(sent); i++) {
            Thread.sleep(250);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(sent));
    }
}
