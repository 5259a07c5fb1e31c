/*
 * Recognizes errors whose message starts with the INVALID_CLIENT_TYPE prefix that HttpEngine adds
 * for server code 5, and strips that prefix to leave the server's text.
 */
package com.melrinia.autoclient.transport;

public class ClientErrors
{
    public static boolean isInvalidClientType(Exception e)
    {
        String message = e.getMessage();
        return message != null && message.startsWith("INVALID_CLIENT_TYPE");
    }

    public static String getInvalidClientMessage(Exception e)
    {
        String message = e.getMessage();
        return message.substring("INVALID_CLIENT_TYPE".length()).trim();
    }
}
