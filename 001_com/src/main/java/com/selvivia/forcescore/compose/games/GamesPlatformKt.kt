package com.selvivia.forcescore.compose.games
