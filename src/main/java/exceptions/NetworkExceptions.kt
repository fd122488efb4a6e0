/*
 * Two exceptions tell apart a request that failed and a request never sent because the SDK is
 * disabled.
 */
package exceptions

class NetworkRequestFailedException(message: String) : Exception(message)

class NetworkRequestDisabledException(message: String) : Exception(message)
