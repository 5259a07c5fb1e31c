/*
 * A queue worker that sends Request objects over HTTP and turns the replies into Result objects.
 * addService registers each service id with a URL path under the transport name and a display
 * name. process opens a connection through openConnection, which adds proxy, signing and client
 * headers; it then gzips the request body. It parses a 2xx reply with ResponseParser and turns
 * other statuses into a Result holding an Exception. Progress goes out as "engine-state"
 * property-change events, and the signing headers rely on a session key kept in
 * SignerSessionHolder.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.SignerSessionHolder;
import com.melrinia.autoclient.support.DevicePrintBuilder;
import com.melrinia.autoclient.support.HostIdentity;
import com.melrinia.content.DefaultContent;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.util.Decoder;
import com.melrinia.util.TextUtils;
import com.melrinia.xml.XmlNode;
import com.melrinia.worker.QueueWorker;
import com.melrinia.worker.Request;
import com.melrinia.worker.Result;
import lombok.Lombok;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpEngine extends QueueWorker
{
    private static final String[] schemes = new String[]{"https", "http"};
    private final ConnectionConfig config;
    private final MelriniaSignerSession signer;
    private final String transportName;
    /**
     * Service id to path relative to the transport name; filled by addService and read by
     * buildServiceUrl.
     */
    private final Properties servicePaths = new Properties();
    /**
     * Service id to display name for progress messages; process falls back to the id when no name
     * is registered.
     */
    private final Properties serviceNames = new Properties();
    /**
     * When false, openConnection sends no LOGIN, PASS, CRYPTO-TYPE or signature headers, and
     * needsUpxc returns false.
     */
    private boolean signingEnabled = true;
    private final DecimalFormat durationFormat;
    private final DevicePrintBuilder upxcTokenProvider = new DevicePrintBuilder();
    /**
     * Hex of the local host's address, sent as the IP header; stays empty when the local host
     * cannot be resolved.
     */
    private String clientIp = "";


    public HttpEngine(final ConnectionConfig config, final String transportName, final MelriniaSignerSession signer)
    {
        this.transportName = transportName;
        this.signer = signer;
        this.config = config;
        // A fixed '.' separator, no grouping and one to three fraction digits mean a request of
        // 1234 ms is reported as "1.234" and one of 2000 ms as "2.0".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        this.durationFormat = new DecimalFormat();
        this.durationFormat.setDecimalFormatSymbols(symbols);
        this.durationFormat.setGroupingUsed(false);
        this.durationFormat.setMinimumFractionDigits(1);
        this.durationFormat.setMaximumFractionDigits(3);
        this.durationFormat.setMinimumIntegerDigits(1);

        try
        {
            clientIp = TextUtils.toHex(InetAddress.getLocalHost().getAddress());
        }
        catch (UnknownHostException ignored)
        {
        }
    }


    public void setSigningEnabled(final boolean enabled)
    {
        signingEnabled = enabled;
    }

    /**
     * Ignores both arguments, registers only the service-list id and sets the inherited disposed
     * flag.
     */
    public void loadServices(final XmlNode services, final Hashtable descriptions)
    {
        addService("GET_SERVICES", "ServiceList", "Получение списка доступных сервисов");
        disposed = true;
    }

    /**
     * The id must have been registered through addService, otherwise IllegalArgumentException.
     * With transportName "x" and path "/ServiceList", the result is base + "/x/ServiceList".
     */
    private String buildServiceUrl(final String serviceId)
    {
        String servicePath = servicePaths.getProperty(serviceId);
        if (servicePath == null)
        {
            throw new IllegalArgumentException("Service with id=" + serviceId + " not found");
        }

        // The leading "/" added here is stripped again by ConnectionConfig.buildUrl, so the result
        // has one slash between base and transport name.
        return config.buildUrl("/" + transportName + "/" + (servicePath.startsWith("/") ? servicePath.substring(1) : servicePath));
    }

    public synchronized void shutdown()
    {
        stop();
    }

    public synchronized void startEngine()
    {
        start();
    }

    /**
     * Builds but does not connect the request. Checked exceptions are rethrown unchecked through
     * Lombok.sneakyThrow, so a MalformedURLException or a signing error reaches the caller
     * although the method declares none.
     */
    private HttpURLConnection openConnection(final Request request)
    {
        HttpURLConnection con;
        String url = buildServiceUrl(request.name);
        try
        {
            if (config.getProxyHost() != null)
            {
                con = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(config.getProxyHost(), config.getProxyPort())));
            }
            else
            {
                con = (HttpURLConnection) new URL(url).openConnection();
            }
            if (signingEnabled)
            {
                KeyInfo ki = signer.getKeyInfo();

                // The first signed request of a session generates a key and sends its CMS
                // signature along with host name, user name and MAC addresses; later requests send
                // only the key. BatchRequest.send clears the key after a ServerException, so its
                // retry repeats this step.
                if (SignerSessionHolder.getSessionKey() == null)
                {
                    SignerSessionHolder.generateSessionKey();
                    con.setRequestProperty("SIG", TextUtils.toHex(signer.cmsSign(SignerSessionHolder.getSessionKey())));
                    HostIdentity identity = new HostIdentity();
                    con.setRequestProperty("COMPNAME", identity.getHostName());
                    con.setRequestProperty("USERNAME", identity.getUserName());
                    if (identity.hasMacAddresses())
                    {
                        con.setRequestProperty("MACS", identity.getMacAddresses());
                    }
                }

                con.setRequestProperty("LOGIN", String.valueOf(ki.getId()));
                // PASS carries the session key in hex on every signed request, including the one
                // that created it.
                con.setRequestProperty("PASS", TextUtils.toHex(SignerSessionHolder.getSessionKey()));
                con.setRequestProperty("CRYPTO-TYPE", ki.getCryptoType());
            }

            con.setRequestProperty("IP", clientIp);

            // The UPXC device print is added only for the import, export and sign services, and
            // only when signing is on and the rsa.provider.enable setting is true.
            if(needsUpxc(request.name)) {
                con.setRequestProperty("UPXC", upxcTokenProvider.getDevicePrint());
            }

            con.setConnectTimeout(this.config.getConnectTimeout());
            con.setReadTimeout(this.config.getReadTimeout());
            // Output is enabled only when there is a body; process checks the same condition
            // before it opens the output stream.
            con.setDoOutput(request.data != null);
            // Redirects are not followed, so a 3xx reply reaches process and is reported as an
            // error that includes its HTTP code.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(request.properties.getProperty("METHOD", "POST"));
            // Transport names starting with "m" get a distinct User-Agent.
            con.setRequestProperty("User-Agent", (transportName.startsWith("m") ? "Autoclient(M)" : "Autoclient") + " Java/" + System.getProperty("java.version"));
            con.setRequestProperty("Accept-Charset", "Cp1251");
            con.setRequestProperty("Accept-Language", "ru_RU");
            con.setRequestProperty("Content-Type", "text/plain; charset=Cp1251");
            Enumeration en;
            String name;
            // Caller properties are applied last, so one named like a default header, such as
            // Content-Type, replaces it; METHOD itself is also sent as a header.
            if (request.properties != null)
            {
                en = request.properties.keys();
                while (en.hasMoreElements())
                {
                    name = (String) en.nextElement();
                    con.setRequestProperty(name, request.properties.getProperty(name));
                }
                return con;
            }
        }
        catch (Throwable e)
        {
            throw Lombok.sneakyThrow(e);
        }

        return con;
    }

    /**
     * Synchronized, so one engine handles one request at a time, and the finally always
     * disconnects. Most failures come back as a Result whose data is an Exception, but IBTP code 3
     * throws ServerException instead.
     */
    @Override
    public synchronized Result process(final Request request) throws IOException
    {
        String serviceName = this.serviceNames.getProperty(request.name, request.name);
        long startTime = System.currentTimeMillis();
        this.changeSupport.firePropertyChange("engine-state", "", serviceName + ": Подключение к банковскому серверу");
        HttpURLConnection con = this.openConnection(request);
        con.connect();

        try
        {
            this.changeSupport.firePropertyChange("engine-state", "", serviceName + ": Отправка запроса");
            // Every body is gzipped. A File is copied raw; an ArrayList has each DefaultContent,
            // or each element of a nested list, stored in Cp1251; a String is encoded in Cp1251;
            // any other type raises IllegalArgumentException.
            if (request.data != null)
            {
                try (GZIPOutputStream out = new GZIPOutputStream(con.getOutputStream()))
                {
                    if (request.data instanceof File)
                    {
                        byte[] buf = new byte[1024];

                        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream((File) request.data)))
                        {
                            int read;
                            while ((read = bis.read(buf)) >= 0)
                            {
                                out.write(buf, 0, read);
                            }
                        }
                    }
                    else if (request.data instanceof ArrayList)
                    {
                        Iterator items = ((ArrayList) request.data).iterator();

                        while (items.hasNext())
                        {
                            Object o = items.next();
                            if (o instanceof ArrayList)
                            {
                                Iterator contents = ((ArrayList) o).iterator();
                                while (contents.hasNext())
                                {
                                    DefaultContent cont = (DefaultContent) contents.next();
                                    cont.store(out, "Cp1251");
                                }
                            }
                            else
                            {
                                ((DefaultContent) o).store(out, "Cp1251");
                            }
                        }
                    }
                    else
                    {
                        if (!(request.data instanceof String))
                        {
                            throw new IllegalArgumentException("Request data class not supported: " + request.data.getClass());
                        }

                        out.write(((String) request.data).getBytes("Cp1251"));
                    }

                    // Closing the GZIPOutputStream when this block ends writes the gzip trailer,
                    // which flush alone does not.
                    out.flush();
                }
            }

            this.changeSupport.firePropertyChange("engine-state", "", serviceName + ": Получение ответа");
            int responseCode = con.getResponseCode();
            if (responseCode >= 200 && responseCode < 300)
            {
                // The reply is unzipped only when its Format header equals "gzip" in any case, and
                // Content-Type tells ResponseParser how to read it.
                String format = con.getHeaderField("Format");
                String contentType = con.getHeaderField("Content-Type");

                try (InputStream in = "gzip".equalsIgnoreCase(format)
                    ? new GZIPInputStream(con.getInputStream()) : con.getInputStream())
                {
                    Result result = new Result(request.name, ResponseParser.parse(contentType, in), contentType);
                    BigDecimal duration = new BigDecimal(Long.toString(System.currentTimeMillis() - startTime)).movePointLeft(3);
                    this.changeSupport.firePropertyChange("engine-state", "", serviceName + ": Готово (" + this.durationFormat.format(duration) + " c.)");
                    return result;
                }
            }
            else
            {
                String message;
                // On an error status getInputStream throws, so the body is usually read from the
                // error stream instead; either way it is discarded, and only the status and
                // headers shape the error.
                try (InputStream in = con.getInputStream())
                {
                    this.drain(in);
                }
                catch (IOException e)
                {
                    try (InputStream errorStream = con.getErrorStream())
                    {
                        if (errorStream != null)
                        {
                            drain(errorStream);
                        }
                    }
                }

                String code = "";
                String codeHeader = con.getHeaderField("IBTP_CODE");
                String messageHeader = con.getHeaderField("IBTP_MSG");
                String err;
                // Both IBTP headers must be present. Code 3 throws ServerException with the
                // decoded message; code 5 yields the INVALID_CLIENT_TYPE prefix plus the message;
                // any other code uses the message as is. A non-numeric code counts as -1.
                if (codeHeader != null && messageHeader != null)
                {
                    message = "";
                    int codeI = -1;
                    if (codeHeader.matches("\\d+"))
                    {
                        codeI = Integer.parseInt(codeHeader);
                    }

                    if (!messageHeader.trim().isEmpty())
                    {
                        message = new String(Decoder.decode(messageHeader), "Cp1251");
                    }

                    if (codeI == 3)
                    {
                        throw new ServerException(message);
                    }

                    if (codeI != 5)
                    {
                        err = message;
                    }
                    else
                    {
                        if (message.startsWith("SERVER: "))
                        {
                            // "SERVER: " is eight characters, so substring(8) removes exactly that
                            // prefix.
                            message = message.substring(8);
                        }

                        err = "INVALID_CLIENT_TYPE " + message;
                    }
                }
                else if (responseCode == 401)
                {
                    // Reached only when an IBTP header is missing; 401 and 500 get fixed texts,
                    // and any other status gets a text that includes its code.
                    err = "Ошибка авторизации.";
                }
                else if (responseCode == 500)
                {
                    err = "Внутренняя ошибка сервера.";
                }
                else
                {
                    err = "Ошибка при получении ответа от сервера. HTTP код ответа: " + responseCode + ".";
                }

                this.changeSupport.firePropertyChange("engine-state", "", serviceName + ": Ошибка");
                return new Result(request.name, new Exception(err), "error");
            }
        }
        finally
        {
            con.disconnect();
        }
    }

    /**
     * Registering an id again replaces both its path and its display name.
     */
    public void addService(final String service, final String path, final String name)
    {
        this.servicePaths.put(service, path);
        this.serviceNames.put(service, name);
    }

    // Reads the stream to its end and discards the data
    private void drain(final InputStream in) throws IOException
    {
        byte[] buf = new byte[1024];
        // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it never
        // returns 0.
        while (in.read(buf, 0, buf.length) > 0)
        {
            ;
        }
    }

    private boolean needsUpxc(String service) {
        // All conditions must hold, and service ids are matched exactly and case-sensitively.
        return AutoClientLauncher.getBooleanSetting("sysprops","rsa.provider.enable") && signingEnabled && ("IMPORT_DOCUMENTS".equals(service) || "EXPORT_DOCUMENTS".equals(service)
                || "EXPORT_STATEMENTS".equals(service) || "SIGN_DOC".equals(service));
    }
}
