package com.pl.ajoinfinity.gejanonsepolska;

/**
 * The build's flavour and the flavour names that choose the database path prefix.
 */
public class AppConfig {

    static final String ADMIN = "admin";
    static final String UKRAINE = "ukraine";
    static final String RUSSIA = "russia";
    static final String ASEXUALWORLD = "asexualworld";
    static final String KRAKOW = "krakow";
    static final String SPAIN = "spain";
    static final String ARGENTINA = "argentina";
    static final String OTPOLSKA = "otpolska";

    static String currentCountry = BuildConfig.FLAVOR;
}
