/* Stand-in for the DoNotOptimize annotation (com.facebook.annotations), which no registry serves: it asks an optimizer to keep the class as it is; this build runs none. */
package com.facebook.annotations

@Retention(AnnotationRetention.BINARY)
annotation class DoNotOptimize
