package com.selvivia.forcescore.viewmodels

val GameSystemRepository.repositoryOptions: List<RepositoryFork>
    get() {
        val ownerName = githubUrl.removePrefix("https://github.com/").substringBefore('/')
            .ifBlank { "Source" }
        // The original repository is always listed first, ahead of its forks.
        return listOf(RepositoryFork(ownerName, githubUrl, "", "Original")) + forks
    }
