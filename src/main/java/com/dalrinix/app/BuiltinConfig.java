/*
 * Supplies the built-in service settings: key() joins KEY_PARTS in order, and endpoint() and
 * model() build their strings from the two halves in SVC.
 */
package com.dalrinix.app;

// 内置的默认服务配置：接口地址、模型名和密钥。
// apiKey 分成几段存放，用时再拼起来；它仍然在 APK 里，并不能防止被读出。
final class BuiltinConfig {
  private static final String[] KEY_PARTS = {"YOUR_", "API_", "KEY"};
  private static final String[] SVC = {"deep", "seek"};
  static String key() { StringBuilder s = new StringBuilder(48); for (String p : KEY_PARTS) s.append(p); return s.toString(); }
  static String endpoint() { return "https://api." + SVC[0] + SVC[1] + ".com/chat/completions"; }
  static String model() { return SVC[0] + SVC[1] + "-flash"; }
  private BuiltinConfig() {}
}
