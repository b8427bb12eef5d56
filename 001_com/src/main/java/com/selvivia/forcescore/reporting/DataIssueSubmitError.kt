/*
 * Closed set of failures a data-issue submission can raise, each an Exception whose message is
 * worded for the user.
 */
package com.selvivia.forcescore.reporting

sealed class DataIssueSubmitError(message: String) : Exception(message) {
    class NoIdentity : DataIssueSubmitError("Sign in or wait for the app to register this device before reporting.")
    class RateLimited : DataIssueSubmitError("Too many reports from this device — try again in an hour.")
    /**
     * A status of 400 with body "bad" gives "The server rejected the report (400): bad", and a
     * null body ends the message after the parenthesis.
     */
    class Rejected(status: Int, body: String?) : DataIssueSubmitError(
        "The server rejected the report (${status})" + (body?.let { ": $it" } ?: "")
    )
    class Network(cause: Throwable) : DataIssueSubmitError(
        "Couldn't reach Forces: ${cause.message ?: cause::class.simpleName}"
    )
}
