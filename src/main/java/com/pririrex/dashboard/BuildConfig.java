package com.pririrex.dashboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.exampledev.pastyicons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pasty";
  public static final int VERSION_CODE = 309;
  public static final String VERSION_NAME = "3.0.9";
  // Fields from the variant
  public static final String TAG = "PASTY_01d44e3f";
  public static final String APP_ID__PASTY = "com.exampledev.pastyicons";
  public static final String APP_ID__PASTY_FREE = "com.exampledev.pastyiconsfree";
  public static final String APP_ID__DARK_VOID = "com.exampledev.darkvoid";
  public static final String APP_ID__DARK_VOID_FREE = "com.exampledev.darkvoidfree";
  public static final String APP_ID__BLLOC_LINES = "com.exampledev.blloclines";
  public static final String APP_ID__LINES = "com.exampledev.lines";
  public static final String APP_ID__LINES__FREE = "com.exampledev.linesfree";
  public static final String APP_ID__LINES_DARK = "com.exampledev.linesdark";
  public static final String APP_ID__LINES_DARK_FREE = "com.exampledev.linesdarkfree";
  public static final String APP_ID__LINES_GOLD = "com.exampledev.linesgold";
  public static final String APP_ID__LINES_GOLD__FREE = "com.exampledev.linesgoldfree";
  public static final String APP_ID__MURDERED_OUT = "com.exampledev.murderedout";
  public static final String APP_ID__MURDERED_OUT_FREE = "com.exampledev.murderedoutfree";
  public static final String APP_ID__MURDERED_OUT_MIDNIGHT = "com.exampledev.murderedoutmidnight";
  public static final String APP_ID__MOONSHINE__PRO = "com.exampledev.moonshinepro";
  public static final String APP_ID__MOONSHINE__FREE = "nexbit.icons.moonshine";
  public static final String APP_ID__LIGHT_VOID = "com.exampledev.lightvoid";
  public static final String APP_ID__LIGHT_VOID_FREE = "com.exampledev.lightvoidfree";
  public static final String APP_ID__DARK_FLIGHT = "com.exampledev.darkflight";
  public static final String APP_ID__DARK_FLIGHT_FREE = "com.exampledev.darkflightfree";
  public static final String APP_ID__FLIGHT = "com.exampledev.flight";
  public static final String APP_ID__FLIGHT__LITE = "com.exampledev.flightlite";
  public static final String APP_ID__GOLD_LEAF = "com.exampledev.goldleaf";
  public static final String APP_ID__GOLD_LEAF__FREE = "com.exampledev.goldleaffree";
  public static final String APP_ID__GLASS_PACK = "com.exampledev.glasspack";
  public static final String APP_ID__GLASS_PACK__FREE = "com.exampledev.glasspackfree";
  public static final String APP_ID__RAD_PACK = "com.exampledev.radpack";
  public static final String APP_ID__RAD_PACK_FREE = "com.exampledev.radpackfree";
  public static final String APP_ID__SOLID_GOLD = "com.exampledev.solidgold";
  public static final String APP_ID__SOLID_GOLD__FREE = "com.exampledev.solidgoldfree";
  public static final String APP_ID__MATERIAL_THINGS__FREE = "com.exampledev.materialfree";
  public static final String APP_ID__MATERIAL_THINGS__PRO = "com.exampledev.materialthings";
  public static final String APP_ID__THE_GRID = "com.exampledev.thegrid";
  public static final String APP_ID__THE_GRID_FREE = "com.exampledev.thegridfree";
  public static final String APP_ID__THEMECRAFT = "com.exampledev.themecraft";
  public static final String APP_ID__THEMECRAFT_FREE = "com.exampledev.themecraftfree";
  public static final String APP_ID__PIPTEC__FREE = "com.exampledev.piptec";
  public static final String APP_ID__PIPTEC__CLASSIC = "com.exampledev.piptecclassic";
  public static final String APP_ID__PIPTEC__WHITE = "com.exampledev.piptecwhite";
  public static final String APP_ID__PIPTEC__AMBER = "com.exampledev.piptecamber";
  public static final String APP_ID__PIPTEC__GREEN = "com.exampledev.piptecgreen";
  public static final String APP_ID__PIPTEC__BLUE = "com.exampledev.piptecblue";
  public static final String APP_ID__PIPTEC__PINK = "com.exampledev.piptecpink";
  public static final String APP_ID__PIPTEC__RED = "com.exampledev.piptecred";
  public static final String MASTER_PERMISSION_PATH_PART = "f81c2f81_ff18_44b5_9335_d77c5207d098";
  public static final String MASTER_PERMISSION = "com.exampledev.pastyicons.f81c2f81_ff18_44b5_9335_d77c5207d098";
  public static final String[] INTERNAL_APP_IDS = {"com.exampledev.blloclines","com.exampledev.darkflight","com.exampledev.darkflightfree","com.exampledev.darkvoid","com.exampledev.darkvoidfree","com.exampledev.flight","com.exampledev.flightlite","com.exampledev.glasspack","com.exampledev.glasspackfree","com.exampledev.goldleaf","com.exampledev.goldleaffree","com.exampledev.lightvoid","com.exampledev.lightvoidfree","com.exampledev.lines","com.exampledev.linesdark","com.exampledev.linesdarkfree","com.exampledev.linesfree","com.exampledev.linesgold","com.exampledev.linesgoldfree","com.exampledev.materialfree","com.exampledev.materialthings","nexbit.icons.moonshine","com.exampledev.moonshinepro","com.exampledev.murderedout","com.exampledev.murderedoutfree","com.exampledev.murderedoutmidnight","com.exampledev.pastyicons","com.exampledev.pastyiconsfree","com.exampledev.piptecamber","com.exampledev.piptecblue","com.exampledev.piptecclassic","com.exampledev.piptec","com.exampledev.piptecgreen","com.exampledev.piptecpink","com.exampledev.piptecred","com.exampledev.piptecwhite","com.exampledev.radpack","com.exampledev.radpackfree","com.exampledev.solidgold","com.exampledev.solidgoldfree","com.exampledev.thegrid","com.exampledev.thegridfree","com.exampledev.themecraft","com.exampledev.themecraftfree"};
}
