package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web service: a WAR file that an engine brought, deployed by the web server at /name/. Its
 * records are kept by engine and fragment type, the fields of the "ByEngine" key.
 */
public class WebService extends ManagedObject {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebService.class);
    /** The folder of a WAR that holds its API document. */
    private static final String API_DOCUMENT_FOLDER = "apidoc/";

    private final String name;
    private final String fragmentType;
    private final String engineName;
    private final String warPath;
    private boolean deployed;
    private String documentationAddress;

    /**
     * Record a web service; it is deployed by {@link #start}.
     *
     * @param name The name, which is also its context path
     * @param fragmentType The fragment type of the engine that owns it
     * @param engineName The engine that owns it
     * @param warPath The WAR file
     */
    public WebService(String name, String fragmentType, String engineName, String warPath) {
        this.name = name;
        this.fragmentType = fragmentType;
        this.engineName = engineName;
        this.warPath = warPath;
    }

    /**
     * Find a web service by name.
     *
     * @param name The web service's name
     * @param lockMode The lock to take on it
     * @return The web service, if there is one of that name
     */
    public static Optional<WebService> getWebService(String name, LockMode lockMode) {
        for (WebService webService : ManagedObject.extent(WebService.class, lockMode)) {
            if (webService.name.equals(name)) {
                return Optional.of(webService);
            }
        }
        return Optional.empty();
    }

    /** @return The web service's name, which is also its context path */
    public String getName() {
        return name;
    }

    /** @return The fragment type of the engine that owns it, or "ep-application" */
    public String getFragmentType() {
        return fragmentType;
    }

    /** @return The engine that owns it */
    public String getEngineName() {
        return engineName;
    }

    /**
     * @return The name under which the web service is published for discovery
     */
    public String getFullName() {
        return engineName + "/" + name;
    }

    /** @return Whether it is deployed */
    public boolean isDeployed() {
        return deployed;
    }

    /** @param deployed Whether it is deployed */
    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }

    /**
     * @return Where the web server serves the API document, such as
     *         "http://localhost:8008/apidoc/orders/orders.json"; empty when the WAR has none
     */
    public Optional<String> getDocumentationAddress() {
        return Optional.ofNullable(documentationAddress);
    }

    /**
     * Deploy the web service: its WAR goes to the deploy directory, where Jetty's scan finds it,
     * and its API document to the API document directory; it is then published for discovery.
     *
     * @param serverUrl The web server's address
     * @param realmName The realm that guards it, published with it
     */
    public void start(String serverUrl, String realmName) {
        try {
            Files.copy(Paths.get(warPath), deployedWARPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            documentationAddress = extractAPIDocument(serverUrl);
        } catch (IOException e) {
            LOGGER.warn(MessageFormat.format(
                    WebServerMessageBundle.WEBSERVICE_ARCHIVE_CAN_NOT_READ_WARN, warPath, e));
            return;
        }
        new Publish().add(getFullName(), serverUrl + "/" + name + "/", realmName);
        deployed = true;
    }

    /**
     * Undeploy the web service; its record stays, so that it can be started again.
     */
    public void stop() {
        removeWARFromDeployDirectory();
        removeAPIDocFromAPIDocDirectory();
        try {
            new Publish().remove(getFullName());
        } catch (DiscoveryException e) {
            LOGGER.warn(MessageFormat.format(
                    WebServerMessageBundle.WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN,
                    getFullName(), e.getMessage()));
        }
        deployed = false;
    }

    /**
     * Remove the WAR from the deploy directory, so that Jetty undeploys it.
     */
    public void removeWARFromDeployDirectory() {
        deployedWARPath().toFile().delete();
    }

    /**
     * Remove the extracted API document.
     */
    public void removeAPIDocFromAPIDocDirectory() {
        File apiDocDirectory = new File(WebServerConstants.API_DOCUMENTS_DIRECTORY, name);
        File[] files = apiDocDirectory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        apiDocDirectory.delete();
    }

    private Path deployedWARPath() {
        return Paths.get(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY, name + ".war");
    }

    /**
     * Extract the first file in the WAR's apidoc folder into API_DOCUMENTS_DIRECTORY/name/.
     *
     * @return Where /apidoc serves it, or null when the WAR has none
     */
    private String extractAPIDocument(String serverUrl) throws IOException {
        try (ZipFile war = new ZipFile(warPath)) {
            Enumeration<? extends ZipEntry> entries = war.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(API_DOCUMENT_FOLDER)
                        || entry.getName().indexOf('/', API_DOCUMENT_FOLDER.length()) >= 0) {
                    continue;
                }
                String fileName = entry.getName().substring(API_DOCUMENT_FOLDER.length());
                Path apiDocDirectory = Paths.get(WebServerConstants.API_DOCUMENTS_DIRECTORY, name);
                Files.createDirectories(apiDocDirectory);
                try (InputStream in = war.getInputStream(entry)) {
                    Files.copy(in, apiDocDirectory.resolve(fileName),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return serverUrl + "/apidoc/" + name + "/" + fileName;
            }
        }
        return null;
    }
}
