/* Stand-in core: the JNI entry point that Native.init calls. The stand-in needs nothing from the
 * application context, so it does nothing. */
void Java_storage_cairn_android_Native_init(void *env, void *cls, void *context) {
  (void)env; (void)cls; (void)context;
}
