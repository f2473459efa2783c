/*
 * Launches the Capacitor web app and makes five native plugins callable from its JavaScript side:
 * device id, image export, gallery import, data port and the shot ball.
 */
package com.dalrinix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 入口：Capacitor 的 BridgeActivity，先登记五个原生插件，再建桥。
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DeviceIdPlugin.class);
    registerPlugin(ExportImagePlugin.class);
    registerPlugin(GalleryImportPlugin.class);
    registerPlugin(DataPortPlugin.class);
    registerPlugin(ShotBallPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
