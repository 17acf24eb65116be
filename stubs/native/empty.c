/* Stand-in for the engine's native libraries libmono and libUnityDllEncrypt, which
 * AndroidUtil.Initialize loads: they belong to Unity's player, so here they are empty. */
