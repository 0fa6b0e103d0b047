// Stand-in for Google's mobile ads SDK: the reward an ad hands its listener.
package com.google.android.gms.ads.reward

interface RewardItem
