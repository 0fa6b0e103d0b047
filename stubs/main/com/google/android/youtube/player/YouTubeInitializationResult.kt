// Stand-in for the YouTube Android player API: why a player could not start.
package com.google.android.youtube.player

class YouTubeInitializationResult
