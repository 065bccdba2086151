// Stand-in for the IDE host's service declarations: @Service classes are created once by the application.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

annotation class Service

inline fun <reified T : Any> Application.service(): T =
  getService(T::class.java) ?: throw RuntimeException("Cannot find service ${T::class.java.name} (classloader=${T::class.java.classLoader})")

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()
