/*
 * Collects requests under string aliases and sends them through the engine returned by
 * TransportManager. It returns a table that maps each alias to its result data, or to the
 * exception that took its place. send processes each request on its own and retries once after a
 * ServerException. sendCombined folds all payloads into one request and splits the reply back by
 * alias. Both methods lock the pending-request table, reuse one results table that they clear at
 * the start of each call, and empty the pending requests when done, so a batch is sent only once.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.autoclient.importer.SignerSessionHolder;
import com.melrinia.content.DefaultContent;
import com.melrinia.worker.Request;
import com.melrinia.worker.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class BatchRequest
{
    /**
     * Pending requests keyed by alias; adding under an alias that is already queued replaces the
     * earlier request.
     */
    private Hashtable requests = new Hashtable();
    /**
     * send and sendCombined return this table itself, so a later call clears and refills the table
     * an earlier caller still holds.
     */
    private Hashtable results = new Hashtable();
    /**
     * When not empty, send walks these aliases in this order instead of the hashtable's key order.
     */
    private Vector order = new Vector();


    public void add(final String alias, final String action, final Properties config, final Object data)
    {
        this.requests.put(alias, new Request(null, action, config, data));
    }

    public void add(final String alias, final String action, final Vector config, final Object data)
    {
        this.requests.put(alias, new Request(null, action, config, data));
    }

    /**
     * A failure for one alias is stored as that alias's value instead of being thrown, so callers
     * must check each value's type.
     */
    public Hashtable send() throws IOException
    {
        HttpEngine engine = TransportManager.getInstance().getTransport();
        this.results.clear();
        synchronized (requests)
        {
            Enumeration aliases;
            Request request;
            // Hashtable key order is unspecified, so without an explicit order the sequence of
            // server calls is arbitrary.
            if (order.isEmpty())
            {
                aliases = this.requests.keys();
            }
            else
            {
                aliases = order.elements();
            }

            while (aliases.hasMoreElements())
            {
                String alias = (String)aliases.nextElement();
                request = (Request) requests.get(alias);
                Result result;
                try
                {
                    result = engine.process(request);
                }
                catch (ServerException e)
                {
                    // Retry once with a fresh session key; its failure is the alias's result
                    SignerSessionHolder.clearSessionKey();
                    // Only a ServerException reaches this retry; every other failure goes straight
                    // to the general clause below.
                    try
                    {
                        result = engine.process(request);
                    }
                    catch (Exception retryError)
                    {
                        results.put(alias, retryError);
                        continue;
                    }
                }
                catch (Exception e)
                {
                    results.put(alias, e);
                    continue;
                }
                // A non-2xx reply comes back from process as a Result whose data is an Exception,
                // and it is stored here like a success.
                results.put(alias, result.data);
            }
            requests.clear();
        }
        return results;
    }

    /**
     * Sends every queued payload as one request that takes its service name and properties from
     * the last request visited. A transport failure maps each alias to the exception's message
     * string, not to the exception itself.
     */
    public Hashtable sendCombined()
    {
        HttpEngine engine = TransportManager.getInstance().getTransport();
        results.clear();
        ArrayList requestsArrayList = new ArrayList();
        ArrayList aliases = new ArrayList();
        synchronized (requests)
        {
            Request request = null;

            try
            {
                // Aliases are recorded in the same order as their payloads, and the reply entries
                // are matched back to aliases by that order.
                for (Enumeration e = requests.keys(); e.hasMoreElements(); )
                {
                    String alias = (String) e.nextElement();
                    request = (Request) requests.get(alias);
                    requestsArrayList.add(request.data);
                    aliases.add(alias);
                }
                // request is still null only when nothing was queued, so an empty batch returns
                // the cleared results without any network call.
                if (request == null)
                {
                    return results;
                }
                // The combined data is the list of payloads; HttpEngine.process writes each
                // element in turn and expands nested lists.
                request = new Request(null, request.name, request.properties, requestsArrayList);
                Result result;
                try
                {
                    result = engine.process(request);
                }
                catch (Exception e)
                {
                    for (Object alias : aliases)
                    {
                        results.put(alias, e.getMessage());
                    }
                    return results;
                }
                // An error reply is a single Exception, and every alias in the batch gets that
                // same exception.
                if (result.data instanceof Exception)
                {
                    for (Object alias : aliases)
                    {
                        results.put(alias, result.data);
                    }
                }
                else
                {
                    // The response holds a status entry per request, followed by its data on success
                    Iterator res = ((ArrayList) result.data).iterator();
                    Object data;
                    for (Object alias : aliases)
                    {
                        // Each alias consumes one status entry, plus one data entry when its code
                        // is "0". With two aliases where only the first succeeds, the list reads
                        // [status 0, data1, failed status].
                        DefaultContent code = (DefaultContent) res.next();
                        if (!code.get("code").equals("0"))
                        {
                            data = new Exception((String) code.get("msg"));
                        }
                        else
                        {
                            data = res.next();
                        }
                        results.put(alias, data);
                    }
                }
            }
            finally
            {
                // The finally clears pending requests even when a cast or a missing reply entry
                // throws, so a failed batch is not sent again.
                this.requests.clear();
            }
            return this.results;
        }
    }
}
