package com.intellij.indexing.shared.turbocharger

import com.intellij.openapi.application.impl.CoroutineExceptionHandlerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Work runs on the application thread pool, and uncaught coroutine failures go to the IDE
 * exception handler.
 */
internal val scope = CoroutineScope(AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher() + CoroutineExceptionHandlerImpl())

internal val log = Logger.getInstance(IsolatedSingleProjectStarter::class.java)
