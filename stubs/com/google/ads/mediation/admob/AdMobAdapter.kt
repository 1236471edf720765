// Stand-in for the AdMob mediation adapter class of play-services-ads (not served here): the key of the AdMob network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
