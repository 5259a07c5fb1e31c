/*
 * Unchecked exception that HttpEngine throws for server code 3; BatchRequest.send retries once
 * after it.
 */
package com.melrinia.autoclient.transport;

public class ServerException extends RuntimeException{
    public ServerException(String message) {
        super(message);
    }
}
