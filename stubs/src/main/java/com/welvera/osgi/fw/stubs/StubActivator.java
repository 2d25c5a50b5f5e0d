/*
 * Stand-in for the framework bundles that provide the report manager, the report file manager and
 * the USB mass storage device (see README.md). It registers one working service of each: reports
 * are built from the entries they are given and saved under /root/data/installations/, and the
 * directory named by the framework or system property "usb.dir" stands in for the mounted stick.
 */
package com.welvera.osgi.fw.stubs;

import com.welvera.osgi.fw.services.reportmanager.ReportFileManager;
import com.welvera.osgi.fw.services.reportmanager.ReportManager;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class StubActivator implements BundleActivator {

    private static final Path INSTALLATIONS = Paths.get("/root/data/installations/");

    @Override
    public void start(final BundleContext context) {
        context.registerService(ReportManager.class, new Reports(), null);
        context.registerService(ReportFileManager.class, (report, fileName) -> {
            Files.createDirectories(INSTALLATIONS);
            Files.write(INSTALLATIONS.resolve(fileName), report.getBytes(StandardCharsets.UTF_8));
            return fileName;
        }, null);
        context.registerService(MassStoragePeripheral.class, new Usb(context.getProperty("usb.dir")), null);
    }

    @Override
    public void stop(final BundleContext context) {
    }

    static class Reports implements ReportManager {

        private final AtomicInteger running = new AtomicInteger();

        @Override
        public ReportResult generateReport(final Map<String, String> description) {
            running.incrementAndGet();
            try {
                final String language = description.get("language");
                if (language == null) {
                    return new ReportResult(ReportResult.State.FAILED, null, null, null);
                }
                final StringBuilder report = new StringBuilder();
                new TreeMap<>(description).forEach((key, value) -> report.append(key).append(": ").append(value).append('\n'));
                return new ReportResult(ReportResult.State.DONE, report.toString(),
                        "report-" + UUID.randomUUID() + ".txt", "report_" + language + ".txt");
            } finally {
                running.decrementAndGet();
            }
        }

        @Override
        public boolean isGenerationInProgress() {
            return running.get() > 0;
        }
    }

    static class Usb implements MassStoragePeripheral {

        private final String usbDir;

        Usb(final String usbDir) {
            this.usbDir = usbDir;
        }

        @Override
        public void moveTo(final String source, final String folder, final String name) throws MassStoragePeripheralException {
            try {
                if (!isUsbDeviceAvailable()) {
                    throw new IOException("no USB device at " + usbDir);
                }
                final Path target = folder == null ? Paths.get(usbDir) : Paths.get(usbDir, folder);
                Files.move(Paths.get(source), target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new MassStoragePeripheralException("moving " + source + " to USB failed", e);
            }
        }

        @Override
        public boolean isUsbDeviceAvailable() {
            return usbDir != null && Files.isDirectory(Paths.get(usbDir));
        }
    }
}
