/*
 * Builds the XML report for the info action. It fills a ServerInfo with crash-report file names
 * from the logs folder, the loaded settings, and the output of ifconfig and uname -a. It then
 * marshals the object with JAXB through an XmlWriterAdapter wrapped around a StAX writer. A failed
 * command is logged and leaves its field null, and a failed marshal returns the text "Internal
 * Error" in place of XML.
 */
package com.norvanix.server.http.info;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.http.ParamProcessor;
import com.norvanix.server.http.errors.HttpException;
import com.norvanix.util.CommandExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoController implements ParamProcessor {
    private static final Logger log = LoggerFactory.getLogger("InfoController");

    @Override
    public String process(Map<String, List<String>> path) throws HttpException {
        ServerInfo serverInfo = new ServerInfo();

        collectReports(serverInfo);
        collectProperties(serverInfo);
        try {
            // If the command throws IOException, ifconfig stays null, and JAXB omits null elements
            // by default.
            serverInfo.setIfconfig(CommandExecutor.execute("ifconfig"));
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        try {
            // Line breaks are removed so that the uname output sits on one line inside its
            // element.
            serverInfo.setOsDetails(CommandExecutor.execute("uname -a").replace("\n", "").replace("\r", ""));
        } catch (IOException e) {
            log.error(e.getMessage());
        }

        return marshal(serverInfo);
    }

    private void collectReports(ServerInfo serverInfo) {
        StringBuilder sb = new StringBuilder();
        // Only the name suffix is checked, and it is case-sensitive, so "x.REPORT" is skipped.
        File[] files = new File(Config.getFullPath("logs")).listFiles(new FilenameFilter() {
            public boolean accept(File f, String fName) {
                return fName.endsWith(".report");
            }
        });

        // Day-month-year with dashes; the format is made per call, because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        for (File f : files) {
            try {
                // If the file's attributes cannot be read, the warning is logged and the name is
                // listed without a date.
                BasicFileAttributes attrs = Files.readAttributes(Paths.get(f.getAbsolutePath()), BasicFileAttributes.class);
                sb.append(f.getName() + " - " + df.format(attrs.creationTime().toMillis()) + "\n");
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
                sb.append(f.getName() + "\n");
            }
        }
        // Drops the trailing newline; with no reports the field becomes an empty string, not null.
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        serverInfo.setCrashReports(sb.toString());
    }

    private void collectProperties(ServerInfo info){
        StringBuilder sb = new StringBuilder();
        Properties properties = SettingsLoader.getProps();
        // stringPropertyNames includes defaults, and its order is not defined, so lines can appear
        // in any order.
        for (String prop: properties.stringPropertyNames()){
            sb.append(prop).append("=").append(properties.getProperty(prop)).append("\n");
        }
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        info.setServerProperties(sb.toString());
    }

    private String marshal(ServerInfo serverInfo) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // bos.toString later decodes with the platform default charset.
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(bos);
            XmlWriterAdapter adapter = new XmlWriterAdapter(writer);

            JAXBContext jaxbContext = JAXBContext
                    .newInstance(ServerInfo.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Asks for indented, multi-line XML.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            jaxbMarshaller.marshal(serverInfo, adapter);

            return bos.toString();
        } catch (Throwable t) {
            log.error("Can not create xml", t);
            return "Internal Error";
        }
    }
}
