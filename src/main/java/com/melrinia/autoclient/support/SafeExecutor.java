/*
 * Makes a test service call, ServiceApi.getTime, and turns an invalid-client-type error into a
 * localised message naming the signing key and its container. runWithRecovery tries once more
 * after switching the transport's client type to the one taken from the error. It switches only
 * when that type is supported and differs from the current one. The retry goes through runChecked,
 * so a second failure is reported rather than retried.
 */
package com.melrinia.autoclient.support;

import com.melrinia.autoclient.importer.SignKey;
import com.melrinia.autoclient.transport.ClientErrors;
import com.melrinia.autoclient.transport.ServiceApi;
import com.melrinia.autoclient.transport.TransportManager;

import lombok.SneakyThrows;

public class SafeExecutor {

    /*
     * Выполняет пробный вызов сервиса. Ошибка неверного типа клиента заменяется
     * сообщением по заданному шаблону.
     */
    @SneakyThrows
    public static void runChecked(SignKey key, String pattern) {
        try {
            ServiceApi.getTime();
        } catch (Exception ex) {
            if (ClientErrors.isInvalidClientType(ex)) {
                // The pattern is a message key whose {0} receives the key's string form and {1}
                // its container name; any other exception is rethrown unchanged.
                ex = new Exception(MessageBundle.formatMessage(pattern, new String[] {
                        key.toString(), key.getContainerName() }));
            }
            // SneakyThrows lets this checked exception leave the method without a throws clause.
            throw ex;
        }
    }

    /*
     * То же, что runChecked, но при ошибке неверного типа клиента переключает тип
     * на предложенный сервером и повторяет вызов.
     */
    @SneakyThrows
    public static void runWithRecovery(SignKey key, String pattern) {
        try {
            ServiceApi.getTime();
        } catch (Exception ex) {
            if (!ClientErrors.isInvalidClientType(ex)) {
                throw ex;
            }

            final String preferredType = ClientErrors.getInvalidClientMessage(ex);
            final String clientType = TransportManager.getInstance().getClientType();
            // Recovery stops when the server's type is unsupported or equals the current one,
            // since retrying would only repeat the same failure.
            if (!TransportManager.isSupportedType(preferredType) || preferredType.equals(clientType)) {
                throw new Exception(MessageBundle.formatMessage(pattern, new String[] {
                        key.toString(), key.getContainerName() }));
            }

            // This changes the shared TransportManager setting, so the new type stays in effect
            // for later calls even if the retry fails.
            TransportManager.getInstance().setClientType(preferredType);
            runChecked(key, pattern);
        }
    }
}
