// Stand-in for React Native's ReactApplicationContext (React Native cannot run here): the
// application context as React Native wraps it.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base)
