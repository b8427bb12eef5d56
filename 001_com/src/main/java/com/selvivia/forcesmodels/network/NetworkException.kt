/*
 * Exception carrying a message and an optional underlying cause; DownloadProgress.Failed holds
 * one.
 */
package com.selvivia.forcesmodels.network

class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)
