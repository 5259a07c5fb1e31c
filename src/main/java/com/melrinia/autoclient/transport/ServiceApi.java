/*
 * Static wrappers that each call one service through a single-request BatchRequest. They put
 * parameters into the request properties, which HttpEngine sends as HTTP headers, and cast the
 * returned data to the type each service yields. When the stored result is an exception it is
 * rethrown, so callers see failures as exceptions rather than as error values.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.xml.XmlNode;
import com.google.gson.Gson;
import lombok.SneakyThrows;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class ServiceApi
{
    public static String getTime()
    {
        return getTime(new Properties());
    }

    public static String getTime(Properties properties)
    {
        return (String) callService("GET_TIME", properties, null);
    }

    public static XmlNode getProperties()
    {
        HttpEngine engine = TransportManager.getInstance().getTransport();
        // Turns signing off so this call goes out without login or session-key headers. The
        // finally sets it back to true even if the call fails, whatever its value was before, and
        // the flag lives on the engine that TransportManager returns to every caller.
        engine.setSigningEnabled(false);

        try
        {
            return (XmlNode) callService("GET_PROPERTIES", new Properties(), null);
        }
        finally
        {
            engine.setSigningEnabled(true);
        }
    }

    @SneakyThrows
    public static String importDocuments(File file, boolean saveAsDraft)
    {
        Properties properties = new Properties();
        // The file itself becomes the body, which HttpEngine gzips as raw bytes; its name and
        // draft flag travel as headers.
        properties.put("NAME", file.getName());
        properties.put("SAVE-AS-DRAFT", Boolean.toString(saveAsDraft));
        properties.put("Format", "gzip");
        Object result = callService("IMPORT_DOCUMENTS", properties, file);
        if (result instanceof Exception)
        {
            // @SneakyThrows lets this rethrow the stored exception unchanged even when it is
            // checked.
            throw (Exception) result;
        }
        return (String)result;
    }

    public static byte[] exportDocuments(String docType, String format, String status, String beginDate, String endDate, String requestData)
    {
        Properties properties = new Properties();
        properties.put("DT", docType);
        properties.put("FORMAT", format);
        properties.put("STATUS", status);
        properties.put("BDATE", beginDate);
        properties.put("EDATE", endDate);
        return (byte[]) callService("EXPORT_DOCUMENTS", properties, requestData);
    }

    public static XmlNode getDocumentContents(Object requestData)
    {
        Properties properties = new Properties();
        properties.put("Format", "gzip");
        return (XmlNode) callService("GET_DOCUMENT_CONTENTS", properties, requestData);
    }

    public static byte[] exportStatements(String beginDate, String endDate, String exportFormat, boolean lastMinutes, String oneFile1C, String withDocPdf, String ignoreEmptyOverturns, String pdfFormType, Map accounts)
    {
        Properties properties = new Properties();
        properties.put("BDATE", beginDate);
        properties.put("EDATE", endDate);
        properties.put("EXP-FORMAT", exportFormat);
        properties.put("EXTRACT-FOR-LAST-MINUTES", Boolean.toString(lastMinutes));
        properties.put("EXPORT-ONE-FILE-1C", oneFile1C);
        properties.put("EXPORT-WITH-DOC-PDF", withDocPdf);
        properties.put("IGNORE-EMPTY-OVERTURNS", ignoreEmptyOverturns);
        properties.put("FORM-TYPE-PDF", pdfFormType);
        // accounts must not be null, since size() is called on it; an empty map sends no ACCOUNTS
        // header, and a non-empty one is sent as Gson JSON.
        if (accounts.size() > 0)
        {
            properties.put("ACCOUNTS", (new Gson()).toJson(accounts));
        }

        return (byte[]) callService("EXPORT_STATEMENTS", properties, null);
    }

    @SneakyThrows
    private static Object callService(String service, Properties properties, Object data)
    {
        BatchRequest batchRequest = new BatchRequest();
        batchRequest.add("XXX", service, properties, data);
        Hashtable responses = batchRequest.send();
        Object response = responses.get("XXX");
        if (response instanceof Exception)
        {
            throw (Exception) response;
        }
        else
        {
            return response;
        }
    }
}
