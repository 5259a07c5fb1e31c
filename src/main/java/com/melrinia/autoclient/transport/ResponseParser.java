/*
 * Turns a response body into an object chosen by a content-type name: raw bytes, a parsed XmlNode,
 * a Cp1251 string, or a list of DefaultContent records. parse maps the name to its index in
 * CONTENT_TYPES, and the RESPONSE_TYPE constants must equal those indices. Each reader consumes
 * the stream; the raw, XML and text readers close it through their buffering wrapper, while the
 * multi-response reader leaves it open.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.content.DefaultContent;
import com.melrinia.xml.XmlNode;
import com.melrinia.xml.XmlParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ResponseParser
{

    public static final String CONTENT_TYPES[] = {
        "raw", "xml", "text/plain", "multi-response"
    };
    private static final int RESPONSE_TYPE_RAW = 0;
    private static final int RESPONSE_TYPE_XML = 1;
    private static final int RESPONSE_TYPE_TEXT = 2;
    private static final int RESPONSE_TYPE_LIST = 3;

    public ResponseParser()
    {
    }

    public static final Object parse(String contentType, InputStream is)
        throws IOException
    {
        // A null content type yields an empty string without touching the stream.
        if(contentType == null)
            return "";
        int responseType = -1;
        // Matching is exact and case-sensitive: "xml" gives index 1 and reaches readXml, while
        // "XML" throws.
        for(int i = 0; i < CONTENT_TYPES.length; i++)
            if(contentType.equals(CONTENT_TYPES[i]))
            {
                responseType = i;
                break;
            }

        if(responseType == -1)
            throw new IllegalArgumentException("Content-Type " + contentType + " not supported !");
        Object result = null;
        switch(responseType)
        {
        case RESPONSE_TYPE_RAW:
            result = readRaw(is);
            break;

        case RESPONSE_TYPE_XML:
            result = readXml(is);
            break;

        case RESPONSE_TYPE_TEXT:
            result = readText(is);
            break;

        case RESPONSE_TYPE_LIST:
            result = readMultiResponse(is);
            break;
        }
        return result;
    }

    private static Object readRaw(InputStream is)
        throws IOException
    {
        int READ_BUFFER = 256;
        byte readBuf[] = new byte[READ_BUFFER];
        ByteArrayOutputStream result = new ByteArrayOutputStream(READ_BUFFER);
        BufferedInputStream bis = new BufferedInputStream(is);
        do
        {
            int recv;
            // At end of stream the stream is closed and the collected bytes are returned; an empty
            // stream gives an empty array.
            if((recv = bis.read(readBuf)) >= 0)
            {
                result.write(readBuf, 0, recv);
                result.flush();
            } else
            {
                bis.close();
                return result.toByteArray();
            }
        } while(true);
    }

    private static Object readXml(InputStream is)
        throws IOException
    {
        XmlNode res = new XmlNode();
        int READ_BUFFER = 256;
        byte readBuf[] = new byte[READ_BUFFER];
        ByteArrayOutputStream result = new ByteArrayOutputStream(READ_BUFFER);
        BufferedInputStream bis = new BufferedInputStream(is);
        int recv;
        while((recv = bis.read(readBuf)) >= 0)
            result.write(readBuf, 0, recv);
        bis.close();
        try
        {
            // The whole body is decoded as cp1251 before parsing, and parse errors are rethrown as
            // IOException carrying the same message.
            res.setText(result.toString("cp1251"));
            res.parse();
        }
        catch(XmlParseException e)
        {
            throw new IOException(e.getMessage());
        }
        return res;
    }

    private static Object readText(InputStream is)
        throws IOException
    {
        int READ_BUFFER = 256;
        byte readBuf[] = new byte[READ_BUFFER];
        ByteArrayOutputStream result = new ByteArrayOutputStream(READ_BUFFER);
        BufferedInputStream bis = new BufferedInputStream(is);
        int recv;
        while((recv = bis.read(readBuf)) >= 0)
            result.write(readBuf, 0, recv);
        bis.close();
        // The body is fully buffered, then decoded as Cp1251 in one step.
        return new String(result.toByteArray(), "Cp1251");
    }

    private static ArrayList readMultiResponse(InputStream is)
		throws IOException
    {
        ArrayList result = new ArrayList();
        // Reads successive DefaultContent records from the same stream until one has size zero;
        // that empty record is discarded and not added to the list.
        for(DefaultContent defContent = new DefaultContent(is, "Cp1251"); defContent.size() != 0; defContent = new DefaultContent(is, "Cp1251"))
            result.add(defContent);

        return result;
    }

}
