package com.pririrex.piptec.providers;

import bratania.android.simpleprovider.HellFileProvider;

/**
 * Serves the icon files that {@link DefaultIconPackLauncherActivityProvider} generates.
 */
public class LauncherIconFileProvider extends HellFileProvider {
}
