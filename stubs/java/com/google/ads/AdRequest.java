package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's request type, which TejoPlusApplication declares as a field.
 * Google's ad service is not rebuilt here.
 */
public class AdRequest {
}
