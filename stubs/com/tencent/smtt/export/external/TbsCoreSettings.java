// Stand-in for the Tencent X5 browser's TbsCoreSettings (com.tencent.smtt.export.external), not served:
// the setting names QbSdk.initTbsSettings takes.
package com.tencent.smtt.export.external;

public class TbsCoreSettings {
    public static final String TBS_SETTINGS_USE_SPEEDY_CLASSLOADER = "use_speedy_classloader";
    public static final String TBS_SETTINGS_USE_DEXLOADER_SERVICE = "use_dexloader_service";
}
