/*
 * Exposes report generation and download as a JAX-RS resource that is registered as an OSGi
 * service. The POST endpoint parses a JSON body into a string map and adds the language query
 * parameter. It then asks the report manager to generate the report and saves the result. It
 * either returns the saved file name or moves the file to USB storage, posting progress events
 * before and after saving. One GET streams a saved file from the installations directory as an
 * attachment, and two others report USB availability and whether generation is running. The four
 * collaborators are set by declarative services through the bind and unbind methods.
 */
package com.welvera.osgi.fw.rest.reportmanager.services.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.welvera.osgi.fw.rest.reportmanager.services.ReportManagerRestService;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.reportmanager.ReportFileManager;
import com.welvera.osgi.fw.services.reportmanager.ReportManager;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/reporting")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ReportManagerRestServiceImpl implements ReportManagerRestService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * This is both the query parameter name and the key under which the language is stored in the
     * description map.
     */
    private static final String QUERY_PARAM_LANGUAGE = "language";
    /**
     * Read from the parsed request body to choose USB export over returning the file name.
     */
    private static final String IS_DEVICE_KEY = "isdevice";

    @Reference
    ReportManager reportManager;

    @Reference
    MassStoragePeripheral massStoragePeripheral;

    @Reference
    private ReportFileManager reportFileManager;

    @Reference
    private EventAdmin eventAdmin;

    @Override
    @POST
    @Path("/generatereport")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response generateReport(@QueryParam(QUERY_PARAM_LANGUAGE) final String language,
                                   final String description) {

        // Gson returns null for an empty or JSON null body, which is answered as a bad request; the
        // put below needs the body to be a JSON object whose values map to strings.
        Map<String, String> descriptionMap = this.parseInput(description);
        if (descriptionMap == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Overwrites any "language" field that came in the body with the query parameter value.
        descriptionMap.put(QUERY_PARAM_LANGUAGE, language);

        final ReportResult result = this.reportManager.generateReport( descriptionMap );

        return this.saveFile(descriptionMap, result);
    }

    private Response saveFile(final Map<String, String> descriptionMap,
                              final ReportResult result) {
        // A null result or a null state yields a bare 500 without posting any progress event.
        if (result != null && result.getState() != null) {
            Response.ResponseBuilder responseBuilder = null;
            try {
                switch (result.getState()) {
                    case DONE:
                        // Posted before saving so listeners can follow progress; the matching
                        // "saveFileFinished" event follows only after a successful save.
                        eventAdmin.postEvent( ReportGeneratorEventUtils.buildGenerationProgressEvent( "saveFileStarted" ) );

                        // The returned name is later resolved under /root/data/installations/ by
                        // getReportToUsb and getReportHttp. An IOException here skips the finished
                        // event and ends in a 500.
                        String fileName = reportFileManager.saveToFile(result.getReport(), result.getFileName());
                        if(exportToUsb(descriptionMap)) {
                            // The USB branch carries no entity; its status is 200 or 500 depending
                            // on whether the move succeeded.
                            responseBuilder = getReportToUsb(fileName, result.getDisplayName() );
                        } else {
                            // The body is the saved file name, which the client can pass to
                            // getreporthttp/{filename} to download it.
                            responseBuilder = Response.ok(buildGenericEntity(fileName));
                        }
                        eventAdmin.postEvent( ReportGeneratorEventUtils.buildGenerationProgressEvent( "saveFileFinished" ) );
                        break;
                    // Any state other than DONE is reported as a server error.
                    default:
                        responseBuilder = Response.serverError();
                        break;
                }
            } catch (IOException e) {
                responseBuilder = Response.serverError();
                logger.error("error occurs during generating of report", e);
            }
            return responseBuilder.build();
        } else {
            logger.error("null parameters");
            return Response.serverError().build();
        }
    }

    private boolean exportToUsb(Map<String, String> descriptionMap) {
        // Boolean.parseBoolean is true only for "true" in any case. For example, "TRUE" exports to
        // USB, while "yes" or a missing key returns the file name instead.
        return Boolean.parseBoolean(descriptionMap.get(IS_DEVICE_KEY));
    }

    private Map<String, String> parseInput(String description) {
        final Gson gson = new Gson();
        return gson.fromJson(description, buildTypeToken());
    }

    private Type buildTypeToken() {
        // The anonymous subclass keeps the generic argument Map<String, String> available at
        // runtime so Gson can build a map of strings. The serialVersionUID is there because
        // TypeToken is serializable.
        return new TypeToken<Map<String, String>>() {
            private static final long serialVersionUID = 4273688566172213070L;
        }.getType();
    }

    @Override
    @GET
    @Path("/getreporthttp/{filename}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getReportHttp(@PathParam("filename") final String filename,
                                  @QueryParam("displayname") String displayname) {
        Response.ResponseBuilder responseBuilder = null;
        try {
            final java.nio.file.Path baseDir = Paths.get("/root/data/installations/");
            // normalize() collapses the doubled slash and any "..". For example, "../etc/x"
            // becomes /root/data/etc/x, which fails the startsWith check below.
            final java.nio.file.Path destPath = Paths.get("/root/data/installations/" + "/" + filename).normalize();
            // only files inside the installations directory may be downloaded
            if (destPath.startsWith(baseDir) && Files.exists(destPath)) {
                GenericEntity<File> entity = buildGenericEntity(destPath);
                responseBuilder = Response.ok(entity);
                // The stored name is replaced in the download by the caller-supplied display name.
                responseBuilder.header("Content-Disposition", "attachment; filename=\"" + displayname
                        + "\"");
            } else {
                // Answers 204 both for paths outside the base directory and for files that do not
                // exist.
                responseBuilder = Response.noContent();
            }
        } catch (Exception e) {
            responseBuilder = Response.serverError();
            logger.error("error occurs during downloading of report", e);
        }
        return responseBuilder.build();
    }

    protected Response.ResponseBuilder getReportToUsb(String filename, String displayname) {
        Response.ResponseBuilder builder = null;
        try {
            // The source path is built the same way as in getReportHttp, so it points at the file
            // saveFile just wrote.
            massStoragePeripheral.moveTo("/root/data/installations/" + "/" + filename, null, displayname );
            builder = Response.ok();
        } catch (MassStoragePeripheralException e) {
            logger.error( "Reporting: export to usb file failed", e );
            builder = Response.serverError();
        }
        return builder;
    }

    private GenericEntity<File> buildGenericEntity(java.nio.file.Path destPath) {
        // The empty anonymous body keeps the File type argument visible at runtime for the JAX-RS
        // message body writer; the String and Boolean variants below do the same.
        return new GenericEntity<File>(destPath.toFile()) {
        };
    }

    private GenericEntity<String> buildGenericEntity(String fileName) {
        return new GenericEntity<String>(fileName) {
        };
    }

    @GET
    @Path("/isusbavailable")
    public Response isUsbAvailable(){
        // Always answers 200; the availability flag travels as the entity.
        return Response.ok( buildGenericEntity( massStoragePeripheral.isUsbDeviceAvailable() ) ).build();
    }

    private GenericEntity<Boolean> buildGenericEntity(Boolean flag) {
        return new GenericEntity<Boolean>( flag ){};
    }

    @GET
    @Path("/isgenerationinprogress")
    public Response isGenerationInProgress(){
        // Answers 200 with the manager's flag wrapped as the response entity.
        return Response.ok( buildGenericEntity(reportManager.isGenerationInProgress()) ).build();
    }

    protected void bindReportManager(ReportManager reportManager) {
        this.reportManager = reportManager;
    }

    /**
     * Clearing only on a matching instance keeps a newer binding in place when an old one is
     * removed; the other unbind methods follow the same rule.
     */
    protected void unbindReportManager(ReportManager manager) {
        if (this.reportManager == manager) {
            this.reportManager = null;
        }
    }

    protected void bindMassStoragePeripheral(MassStoragePeripheral massStoragePeripheral){
        this.massStoragePeripheral = massStoragePeripheral;
    }

    protected void unbindMassStoragePeripheral(MassStoragePeripheral peripheral){
        if (this.massStoragePeripheral == peripheral) {
            this.massStoragePeripheral = null;
        }
    }

    protected void bindReportFileManager(ReportFileManager reportFileManager) {
        this.reportFileManager = reportFileManager;
    }

    protected void unbindReportFileManager(ReportFileManager manager) {
        if (reportFileManager == manager) {
            this.reportFileManager = null;
        }
    }
    
    protected void bindEventAdmin(final EventAdmin eventAdmin){
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin){
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
