/* Stand-in for the ad service: a request for an ad, which the stand-in never sends. */
package com.google.ads;

public class AdRequest {
}
