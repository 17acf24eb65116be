package com.zendazo.android;

/**
 * The launcher activity, which ZendaZoRestartService starts by name.
 */
public class MainActivity extends ZendaZoBaseActivity {
}
