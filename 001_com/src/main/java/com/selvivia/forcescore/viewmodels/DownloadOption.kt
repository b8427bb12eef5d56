/*
 * Lists the two download choices: the latest release or the master branch.
 */
package com.selvivia.forcescore.viewmodels

enum class DownloadOption {
    LATEST_RELEASE,
    MASTER_BRANCH
}
